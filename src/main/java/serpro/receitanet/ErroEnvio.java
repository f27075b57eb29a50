package serpro.receitanet;

/** Falha no envio de um arquivo do lote. */
public class ErroEnvio extends ExcecaoReceitanet {

    public ErroEnvio(final Exception causa, final int indiceArquivo) {
        super(causa);
        setIndiceArquivo(indiceArquivo);
    }
}
