package serpro.receitanet;

import java.util.Map;

/**
 * Configuração de envio do modo servidor: o ambiente, as chaves de teste, o IP do contribuinte e
 * a versão do validador vão no cabeçalho de cada transmissão.
 */
final class ParametrosEnvio extends ConfiguracaoEnvio {

    private final Ambiente ambiente;
    private final ConfiguracaoTeste configuracaoTeste;
    private final String ip;
    private final int versaoValidador;

    /**
     * @param ambiente Ambiente do servidor de recepção.
     * @param configuracaoTeste Chaves de teste informadas ao servidor.
     * @param ip IP do contribuinte.
     * @param versaoValidador Versão do validador usado pelo contribuinte.
     */
    ParametrosEnvio(final Ambiente ambiente, final ConfiguracaoTeste configuracaoTeste,
            final String ip, final int versaoValidador) {
        super();
        this.ambiente = ambiente;
        this.configuracaoTeste = configuracaoTeste;
        this.ip = ip;
        this.versaoValidador = versaoValidador;
    }

    @Override
    void preencherCabecalho(final Map campos) {
        campos.put("ambienteServidor", ambiente.name());
        campos.put("ip", ip);
        campos.put("versaoValidador", String.valueOf(versaoValidador));
        campos.put("testeValidador", configuracaoTeste.isValidadorAtivo() ? "S" : "N");
        campos.put("testeAssinatura", configuracaoTeste.isAssinaturaObrigatoria() ? "S" : "N");
        campos.put("testeDataReal", configuracaoTeste.isDataReal() ? "S" : "N");
    }
}
