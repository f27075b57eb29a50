package serpro.receitanet;

/** Encapsula uma exceção checada. */
public class ErroEncapsulado extends ExcecaoReceitanet {

    public ErroEncapsulado(final Throwable causa) {
        super(causa);
    }
}
