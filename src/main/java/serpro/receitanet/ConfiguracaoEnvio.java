package serpro.receitanet;

import java.util.Map;

/**
 * Configuração do serviço de envio usada por {@link TransmissionController}. O tempo limite da
 * conexão vem da chave <code>transmissao.tempo_limite</code> (milissegundos).
 */
public class ConfiguracaoEnvio {

    /**
     * Construtor padrão.
     */
    public ConfiguracaoEnvio() {
        super();
    }

    /**
     * Obtém o tempo limite, em milissegundos, para conectar ao servidor e para aguardar cada
     * resposta dele. Zero espera sem limite.
     *
     * @return Tempo limite em milissegundos.
     *
     * @throws ErroPorta se o valor da chave não for um número decimal.
     */
    int getTempoLimite() {
        try {
            return Integer.parseInt(Mensagens.obterTexto("transmissao.tempo_limite"));
        } catch (NumberFormatException exc) {
            throw new ErroPorta().comMensagem("Tempo limite de conexão inválido.");
        }
    }

    /**
     * Acrescenta ao cabeçalho de envio os valores próprios desta configuração. A configuração
     * padrão não acrescenta nenhum.
     *
     * @param campos Campos do cabeçalho, na ordem de envio.
     */
    void preencherCabecalho(final Map campos) {
    }
}
