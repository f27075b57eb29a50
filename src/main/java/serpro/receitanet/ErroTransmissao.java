/*
 * Unchecked transmission failure that can carry message format arguments, or the index of the
 * batch file that failed.
 */
package serpro.receitanet;

/** Falha na transmissão. */
public class ErroTransmissao extends ExcecaoReceitanet {

    public ErroTransmissao(final String chave) {
        super(chave);
    }

    public ErroTransmissao(final String chave, final Object[] args, final Throwable causa) {
        super(chave, args, causa);
    }

    public ErroTransmissao(final String chave, final Throwable causa, final int indiceArquivo) {
        super(chave, causa);
        // Without this call, getIndiceArquivo keeps its default of -1.
        setIndiceArquivo(indiceArquivo);
    }
}
