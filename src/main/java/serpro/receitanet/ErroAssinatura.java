package serpro.receitanet;

/** Falha ao assinar ou ao ler uma assinatura. */
public class ErroAssinatura extends ExcecaoReceitanet {

    public ErroAssinatura(final String chave) {
        super(chave);
    }

    public ErroAssinatura(final Throwable causa) {
        super("erro.assinatura.digital", causa);
    }

    public ErroAssinatura(final String chave, final Throwable causa) {
        super(chave, causa);
    }
}
