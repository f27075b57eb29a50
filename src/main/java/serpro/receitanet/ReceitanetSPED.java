package serpro.receitanet;

import java.util.Map;

/**
 * Critérios de validação dos mapas de parâmetros de arquivos do SPED.
 */
final class ReceitanetSPED {

    /** Tipos esperados dos parâmetros de um <code>SpedFile</code>. */
    static final Map MAPA_VALIDACAO_TIPOS = new CamposPadraoArquivoLegado();

    private ReceitanetSPED() {
    }
}
