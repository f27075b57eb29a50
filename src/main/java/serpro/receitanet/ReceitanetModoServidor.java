package serpro.receitanet;

import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * Transmissão de declarações recebidas como bytes por um programa servidor. Obtida por
 * {@link Receitanet#criarModoServidor(Ambiente)}.
 */
public interface ReceitanetModoServidor {

    Ambiente getAmbiente();

    void configurarLog(Level level, Handler handler);

    Retorno enviarArquivoLegado(byte[] arquivo, Origem origem, String ip, int versaoValidador);

    Retorno enviarArquivoLegado(byte[] arquivo, Origem origem, String ip);

    /** Recusada quando o ambiente é de produção. */
    void configurarParaTeste(ConfiguracaoTeste configuracao);
}
