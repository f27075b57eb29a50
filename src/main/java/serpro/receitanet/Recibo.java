package serpro.receitanet;

/**
 * Recibo de entrega devolvido pelo servidor para um arquivo transmitido.
 */
public final class Recibo {

    private final byte[] conteudo;
    private final boolean multa;

    Recibo(final byte[] conteudo, final boolean multa) {
        this.conteudo = conteudo.clone();
        this.multa = multa;
    }

    /** @return <code>true</code> se o servidor calculou multa por atraso na entrega. */
    public boolean temMulta() {
        return multa;
    }

    /** @return cópia dos bytes do recibo, como o servidor os enviou. */
    public byte[] getConteudo() {
        return conteudo.clone();
    }
}
