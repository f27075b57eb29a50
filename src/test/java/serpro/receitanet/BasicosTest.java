/*
 * Checks settings lookup, logging, the Java version report, file naming and server settings of
 * FileDeclaration, and the packet size rule of AbstractSender, all without dialogs. Values set
 * with definirValorGlobal are seen by every thread, while definirValorThread values take
 * precedence only on the thread that set them, as the first test shows.
 */
package serpro.receitanet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

/** Mensagens, log, versão do Java e regras de ArquivoTransmissao, sem diálogos. */
class BasicosTest {

    static {
        // Runs when the class loads, so the progress display is off before any test here opens a
        // file.
        Mensagens.definirValorGlobal("gui.progresso.exibir", "false");
    }

    @Test
    void mensagensDaThreadDoGlobalEDosRecursos() throws Exception {
        assertEquals("Receitanet", Mensagens.obterTexto("build.nome"));
        // A missing key comes back wrapped in '!' instead of as null, and reads as false when
        // asked for a boolean.
        assertEquals("!nao.existe!", Mensagens.obterTexto("nao.existe"));
        assertFalse(Mensagens.obterBooleano("nao.existe"));
        assertEquals("Parâmetro com tipo incorreto: NI",
            Mensagens.formatar("controle.erro.verificacao.tipo", new Object[] {"NI"}));
        Mensagens.definirValorGlobal("teste.chave", "global");
        Mensagens.definirValorThread("teste.chave", "thread");
        // The thread value wins on this thread; a new thread reads only the global one.
        assertEquals("thread", Mensagens.obterTexto("teste.chave"));
        String[] outra = new String[1];
        Thread thread = new Thread(() -> outra[0] = Mensagens.obterTexto("teste.chave"));
        thread.start();
        thread.join();
        assertEquals("global", outra[0]);
    }

    @Test
    void logEmArquivoEHandlerDoModoServidor() throws Exception {
        // Apoio.DIRETORIO is evaluated first, and Apoio's static initializer points
        // receitanet.config.diretorioBase at that directory, where the log file is expected.
        File log = new File(Apoio.DIRETORIO, Mensagens.obterTexto("receitanet.config.logFile"));
        log.delete();
        assertTrue(Receitanet.MAPA_VALIDACAO_TIPOS.containsKey("NI"));
        ReceitanetLog.SINGLETON.registrarInfo("linha de teste do log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8")
            .contains("linha de teste do log"));

        List<String> registros = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(final LogRecord registro) {
                registros.add(registro.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        ReceitanetModoServidor modo = Receitanet.criarModoServidor(Ambiente.HOMOLOGACAO);
        modo.configurarLog(Level.INFO, handler);
        // With level INFO the handler receives the info record but not the finest one; a null
        // level is refused.
        ReceitanetLog.SINGLETON.registrarInfo("informação");
        ReceitanetLog.SINGLETON.registrarFinest("detalhe");
        assertEquals(List.of("informação"), registros);
        assertThrows(IllegalArgumentException.class, () -> modo.configurarLog(null, handler));
        assertSame(Ambiente.HOMOLOGACAO, modo.getAmbiente());
    }

    @Test
    void versaoDoJava() {
        assertEquals(16, VersaoJava.getNivel());
        assertTrue(VersaoJava.getDescricaoAmbiente().startsWith(System.getProperty("java.version") + ";"));
    }

    @Test
    void regrasDoArquivo() throws Exception {
        // With a null parent the factories hand back the shared no-op monitor and view.
        assertSame(NullProgressMonitor.getInstance(), ProgressMonitor.create(null, "x", 10));
        assertSame(NullProgressView.getInstance(), FileProgressDialog.create(null));

        // Each case is header, file name, expected receipt name and NI title; the receipt name
        // swaps the text after the last dot for REC, or adds .REC when there is no dot, so
        // 11222333000181.v1.txt gives 11222333000181.v1.REC.
        String[][] casos = {{Apoio.CABECALHO, "12345678909", "12345678909.REC", "CPF"},
            {Apoio.CABECALHO_ANTIGO, "11222333000181.v1.txt", "11222333000181.v1.REC", "CNPJ"},
            {"DECL|ITR2026|NIRF|12345678|SITIO|35|20|2026|0|1.0|10|00112233445566778899AABBCCDDEEFF"
                + "|2025|12|2026|N", "12345678.ITR", "12345678.REC", "NIRF"}};
        for (String[] caso : casos) {
            File arquivo = Apoio.gravar(caso[1], Apoio.declaracao(caso[0], Apoio.CONTEUDO));
            FileDeclaration declaracao = new FileDeclaration(arquivo, null, ProgressMonitor.create(null));
            assertEquals(caso[2], declaracao.getNomeArquivoRec());
            assertEquals(caso[3], declaracao.getTituloNI());
        }

        File arquivo = Apoio.gravar("12345678909.DEC", Apoio.declaracao(Apoio.CABECALHO, Apoio.CONTEUDO));
        FileDeclaration declaracao = new FileDeclaration(arquivo, null, ProgressMonitor.create(null));
        assertEquals("localhost", declaracao.getEnderecoServidor());
        Mensagens.definirValorThread("transmissao.servidor", " ");
        // A blank server name reads as null.
        assertNull(declaracao.getEnderecoServidor());
        Mensagens.definirValorThread("transmissao.servidor.porta", "34x");
        // A port that is not a number makes getPortaServidor throw ErroPorta.
        assertThrows(ErroPorta.class, declaracao::getPortaServidor);
    }

    @Test
    void tamanhoDosPacotes() {
        // An empty executar is enough to reach validateArray.
        AbstractSender envio = new AbstractSender(null) {
            public void executar() {
            }
        };
        // Valid arrays are 1 to 64502 bytes long; 0 and 64503 fail, and an argument that is not a
        // byte array throws.
        assertFalse(envio.validateArray(new byte[0]));
        assertTrue(envio.validateArray(new byte[64502]));
        assertFalse(envio.validateArray(new byte[64503]));
        assertThrows(IllegalArgumentException.class, () -> envio.validateArray("texto"));
    }
}
