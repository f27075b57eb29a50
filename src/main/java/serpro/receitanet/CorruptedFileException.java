package serpro.receitanet;

/** Arquivo cujo conteúdo não confere com o seu controle. */
public class CorruptedFileException extends ExcecaoReceitanet {

    public CorruptedFileException(final String chave) {
        super(chave);
    }

    public CorruptedFileException(final String chave, final Throwable causa) {
        super(chave, causa);
    }
}
