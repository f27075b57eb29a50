package serpro.receitanet;

/**
 * Chaves de teste que o modo servidor informa ao servidor no cabeçalho de cada transmissão.
 */
public final class ConfiguracaoTeste {

    private boolean validadorAtivo;
    private boolean assinaturaObrigatoria;
    private boolean dataReal;

    public void ativarValidador() {
        validadorAtivo = true;
    }

    public void obrigarAssinatura() {
        assinaturaObrigatoria = true;
    }

    public void usarDataReal() {
        dataReal = true;
    }

    public boolean isValidadorAtivo() {
        return validadorAtivo;
    }

    public boolean isAssinaturaObrigatoria() {
        return assinaturaObrigatoria;
    }

    public boolean isDataReal() {
        return dataReal;
    }

    /** @return uma cópia independente desta configuração. */
    public ConfiguracaoTeste criarCopia() {
        ConfiguracaoTeste copia = new ConfiguracaoTeste();
        copia.validadorAtivo = validadorAtivo;
        copia.assinaturaObrigatoria = assinaturaObrigatoria;
        copia.dataReal = dataReal;
        return copia;
    }
}
