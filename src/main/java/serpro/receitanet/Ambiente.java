package serpro.receitanet;

/**
 * Ambiente do servidor de recepção usado no modo servidor. O endereço, a porta e a indicação de
 * produção de cada ambiente vêm das chaves <code>ambiente.&lt;nome&gt;.*</code> de
 * <code>receitanet.properties</code>.
 */
public enum Ambiente {
    /** Ambiente de produção: não aceita configurações de teste. */
    PRODUCAO("producao"),
    /** Ambiente de homologação. */
    HOMOLOGACAO("homologacao");

    private final String nome;

    Ambiente(final String nome) {
        this.nome = nome;
    }

    public String getEnderecoServidor() {
        return Mensagens.obterTexto("ambiente." + nome + ".servidor");
    }

    public String getPorta() {
        return Mensagens.obterTexto("ambiente." + nome + ".porta");
    }

    public boolean isProducao() {
        return Mensagens.obterBooleano("ambiente." + nome + ".producao");
    }
}
