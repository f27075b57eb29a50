package serpro.receitanet;

/** Parâmetros de acionamento inválidos. */
public class ErroAcionamento extends ExcecaoReceitanet {

    public ErroAcionamento(final String chave) {
        super(chave);
    }
}
