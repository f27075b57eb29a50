/*
 * Checks Receitanet's server mode against a local receiving server that is started once for the
 * whole class. Each send goes through enviarArquivoLegado with a fixed origin and the loopback IP.
 * The tests cover a send with and without a fine, the refusal messages for missing or altered
 * input and for a flagged file in production, and which environments accept a test configuration.
 */
package serpro.receitanet;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Year;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import servidor.ServidorRecepcao;

class ModoServidorTest {

    private static ServidorRecepcao servidor;
    private static ReceitanetModoServidor modo;

    @BeforeAll
    static void iniciar() throws IOException {
        servidor = Apoio.servidor(Long.MAX_VALUE);
        modo = Receitanet.criarModoServidor(Ambiente.HOMOLOGACAO);
    }

    @AfterAll
    static void parar() throws IOException {
        servidor.parar();
    }

    /**
     * Puts the given year and flag in place of the header fragment "|2026|N". With year y and flag
     * F, that fragment becomes "|y|F".
     */
    private static byte[] declaracao(final int exercicio, final String desenvolvimento) {
        return Apoio.declaracao(Apoio.CABECALHO.replace("|2026|N",
            "|" + exercicio + "|" + desenvolvimento), Apoio.CONTEUDO);
    }

    private static Retorno enviar(final byte[] bytes) {
        return modo.enviarArquivoLegado(bytes, new Origem("X"), "127.0.0.1");
    }

    private static void falha(final String mensagem, final Retorno retorno) {
        assertFalse(retorno.isSucesso());
        assertEquals(mensagem, retorno.getMensagem());
    }

    @Test
    void enviaComESemMulta() throws InterruptedException {
        // The current year is sent expecting no fine, and the year before expecting one.
        int ano = Year.now().getValue();
        for (int exercicio : new int[] {ano, ano - 1}) {
            ByteArrayOutputStream saida = new ByteArrayOutputStream();
            PrintStream original = System.out;
            // The server prints the receipt on standard output, so the output is captured and
            // compared with the receipt that is returned. The finally block restores the original
            // stream even if the send throws.
            System.setOut(new PrintStream(saida, true));
            Retorno retorno;
            try {
                retorno = enviar(declaracao(exercicio, "N"));
                // o servidor escreve o recibo depois de enviá-lo
                for (int i = 0; i < 100 && !saida.toString().endsWith("\n"); i++) {
                    // The wait gives up after 100 rounds of 20 ms, about two seconds, if no
                    // newline has appeared.
                    Thread.sleep(20);
                }
            } finally {
                System.setOut(original);
            }
            assertTrue(retorno.isSucesso(), retorno.getMensagem());
            String recibo = new String(retorno.getRecibo(), StandardCharsets.UTF_8);
            assertEquals(saida.toString().trim(), recibo);
            // Only a year earlier than the current one must carry a fine, and the receipt's last
            // field shows it as S or N.
            assertEquals(exercicio < ano, retorno.temMulta());
            assertTrue(recibo.endsWith(retorno.temMulta() ? ";S" : ";N"));
        }
    }

    @Test
    void recusas() {
        byte[] valida = declaracao(2026, "N");
        falha("O conteúdo do arquivo a ser transmitido não foi informado.", enviar(new byte[0]));
        falha("A origem da transmissão não foi informada.",
            modo.enviarArquivoLegado(valida, null, "127.0.0.1"));
        falha("O IP do contribuinte não foi informado.",
            modo.enviarArquivoLegado(valida, new Origem("X"), null));
        // ISO-8859-1 maps each byte to one char and back, so changing 54000 to 54001 alters only
        // those bytes and keeps the length.
        byte[] corrompida = new String(valida, StandardCharsets.ISO_8859_1).replace("54000", "54001")
            .getBytes(StandardCharsets.ISO_8859_1);
        falha(Mensagens.obterTexto("msg.erro.arquivo_invalido.arquivo_corrompido"),
            enviar(corrompida));
        // With build.producao set globally, a declaration flagged S is refused as invalid. The
        // finally block sets it back to false for the other tests.
        Mensagens.definirValorGlobal("build.producao", "true");
        try {
            Retorno retorno = enviar(declaracao(2026, "S"));
            assertFalse(retorno.isSucesso());
            assertTrue(retorno.getMensagem().startsWith("Arquivo inválido"));
        } finally {
            Mensagens.definirValorGlobal("build.producao", "false");
        }
    }

    @Test
    void configuracaoDeTeste() {
        // Only a mode created for PRODUCAO refuses a test configuration. The class's HOMOLOGACAO
        // mode accepts it.
        assertThrows(IllegalStateException.class, () -> Receitanet
            .criarModoServidor(Ambiente.PRODUCAO).configurarParaTeste(new ConfiguracaoTeste()));
        assertDoesNotThrow(() -> modo.configurarParaTeste(new ConfiguracaoTeste()));
    }
}
