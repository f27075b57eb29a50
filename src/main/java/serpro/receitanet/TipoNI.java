package serpro.receitanet;

/**
 * Tipo do número de identificação (NI) do responsável por uma declaração.
 */
public enum TipoNI {
    /** Pessoa física: CPF. */
    CONTRIBUINTE("CPF"),
    /** Pessoa jurídica: CNPJ. */
    EMPRESA("CNPJ"),
    /** Imóvel rural: NIRF. */
    IMOVEL("NIRF");

    private final String codigo;

    TipoNI(final String codigo) {
        this.codigo = codigo;
    }

    public String getCodigo() {
        return codigo;
    }

    /**
     * @return o tipo do código informado, ou <code>null</code> se o código não for conhecido.
     */
    public static TipoNI obter(final String codigo) {
        for (TipoNI tipo : values()) {
            if (tipo.codigo.equals(codigo)) {
                return tipo;
            }
        }
        return null;
    }
}
