/*
 * Maps each parameter name expected for a legacy declaration file to the Java type its value must
 * have. The map has the key-to-Class form that validarParametros reads as its criteria, where any
 * key left out must hold a String.
 */
package serpro.receitanet;

import java.awt.Window;
import java.io.File;
import java.util.HashMap;

final class CamposPadraoArquivoLegado extends HashMap {
    CamposPadraoArquivoLegado() {
        put("janela", Window.class);
        put("arquivo", File.class);
        put("idArquivo", Integer.class);
        put("NI", String.class);
        put("tipoNI", String.class);
        put("UF", String.class);
        put("retificador", Integer.class);
        put("periodoCompetencia", Integer.class);
        put("anoCompetencia", Integer.class);
        put("hashArquivo", byte[].class);
        put("dadosValidador", byte[].class);
        // This key and versaoPATexto appear only here, while CamposPadraoArquivo instead lists
        // nome, exercicioPA, exercicioArquivo, versaoPA, identificadorSistema and controleRFB.
        put("dadosValidadorChave", byte[].class);
        put("versaoDesenvolvimento", Boolean.class);
        put("criticaPendenciaUpload", String.class);
        put("quantidadeAssinaturas", Integer.class);
        put("listaPosicoesInicioAssinaturas", long[].class);
        put("listaPosicoesFimAssinaturas", long[].class);
        put("tamanhoArquivoSemAssinatura", Long.class);
        put("versaoPATexto", String.class);
    }
}
