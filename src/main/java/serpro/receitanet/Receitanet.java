package serpro.receitanet;

import java.util.Map;

/**
 * Ponto de entrada da biblioteca: critérios de validação dos mapas de parâmetros e criação do
 * modo servidor. Ao ser carregada, prepara o arquivo de log.
 */
public final class Receitanet {

    /** Tipos esperados dos parâmetros de um <code>SignedEnvelopeFile</code>. */
    static final Map MAPA_VALIDACAO_TIPOS = new CamposPadraoArquivo();

    static {
        ReceitanetLog.SINGLETON.configurarArquivoLog();
    }

    private Receitanet() {
    }

    /**
     * @return um modo servidor que transmite para o ambiente informado.
     */
    public static ReceitanetModoServidor criarModoServidor(final Ambiente ambiente) {
        return new ModoServidorTeste(ambiente);
    }
}
