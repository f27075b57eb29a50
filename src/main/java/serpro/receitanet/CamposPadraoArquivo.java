package serpro.receitanet;

import java.awt.Window;
import java.io.File;
import java.util.HashMap;

/**
 * Implementação de <code>HashMap</code> com o objetivo de identificar todos
 * os parâmetros e seus respectivos tipos que devem compor um mapa de dados que 
 * descreve os aspectos de um determinado arquivo para entrega.
 */
final class CamposPadraoArquivo extends HashMap {
    /**
     * Construtor padrão.
     */
    CamposPadraoArquivo() {
        // Each key maps to the class its value must be an instance of. validarParametros uses a
        // map like this as criterios; any key missing from that map must hold a String.
        put("janela", Window.class);
        put("arquivo", File.class);
        put("idArquivo", Integer.class);
        put("NI", String.class);
        put("nome", String.class);
        put("tipoNI", String.class);
        put("UF", String.class);
        put("retificador", Integer.class);
        put("periodoCompetencia", Integer.class);
        put("anoCompetencia", Integer.class);
        // Array entries match only that exact primitive array class, so a Byte[] or Long[] value
        // is rejected.
        put("hashArquivo", byte[].class);
        put("dadosValidador", byte[].class);
        put("versaoDesenvolvimento", Boolean.class);
        put("criticaPendenciaUpload", String.class);
        put("quantidadeAssinaturas", Integer.class);
        put("listaPosicoesInicioAssinaturas", long[].class);
        put("listaPosicoesFimAssinaturas", long[].class);
        put("tamanhoArquivoSemAssinatura", Long.class);
        put("exercicioPA", String.class);
        put("exercicioArquivo", String.class);
        put("versaoPA", Integer.class);
        put("identificadorSistema", String.class);
        put("controleRFB", String.class);
    }
}
