/*
 * Invalid-file error built as a CorruptedFileException, so any handler catching
 * CorruptedFileException also catches it.
 */
package serpro.receitanet;

/** Arquivo inválido para transmissão. */
public class InvalidFileException extends CorruptedFileException {

    public InvalidFileException(final String chave) {
        super(chave);
    }

    public InvalidFileException(final String chave, final Throwable causa) {
        super(chave, causa);
    }
}
