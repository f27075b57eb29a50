/*
 * Exercises TransmissionController end to end against a local receiving server that is started
 * fresh for each test and stopped after it. Declarations are written to disk through Apoio and
 * processed once with executar before being sent. Several tests rewrite the file between those two
 * steps, so that the bytes on disk differ from what was processed. The tests cover the progress
 * dialog, a batch sent twice, resuming a half-sent file, server-side refusals, connection errors
 * and cancelling from the dialog. Some tests change global Mensagens settings such as the server
 * name and port.
 */
package serpro.receitanet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import servidor.ServidorRecepcao;

class TransmissaoTest {

    private ServidorRecepcao servidor;

    @BeforeEach
    void iniciar() throws IOException {
        // A new server is needed per test, since errosDeConexao stops it before the test ends.
        servidor = Apoio.servidor(Long.MAX_VALUE);
    }

    @AfterEach
    void parar() throws IOException {
        servidor.parar();
    }

    private static String cab(final String ni) {
        // Only the NI in the shared header changes, so files in one run can carry different NI
        // values.
        return Apoio.CABECALHO.replace("12345678909", ni);
    }

    /** Declaração com mais de 10 MiB, relida do disco durante o envio. */
    private static byte[] grande(final String ni, final String valor) {
        return Apoio.declaracao(cab(ni), Apoio.CONTEUDO.replace("54000", valor).repeat(300_000));
    }

    private static FileDeclaration arquivo(final String nome, final byte[] bytes)
            throws IOException {
        // executar runs here, so a test that rewrites the file afterwards makes the send read
        // bytes that differ from what was processed.
        FileDeclaration arquivo = new FileDeclaration(Apoio.gravar(nome, bytes), null,
            NullProgressMonitor.getInstance());
        arquivo.executar();
        return arquivo;
    }

    private static FileDeclaration pequeno(final String nome) throws IOException {
        return arquivo(nome, Apoio.declaracao(Apoio.CABECALHO, Apoio.CONTEUDO));
    }

    private static TransmissionController transmitir(final ArquivoTransmissao arquivo) {
        TransmissionController controle =
            new TransmissionController(arquivo, new ConfiguracaoEnvio());
        controle.transmit();
        return controle;
    }

    private static String recibo(final ArquivoTransmissao arquivo) {
        return new String(arquivo.getRecibo().getConteudo(), StandardCharsets.UTF_8);
    }

    private static Throwable causa(final ArquivoTransmissao arquivo) {
        // Transmission failures arrive wrapped in ErroEnvio, and the cause carries the specific
        // error each test checks.
        return assertThrows(ErroEnvio.class, () -> transmitir(arquivo)).getCause();
    }

    /** Fila de eventos que anota se um novo FileProgressDialog esteve visível. */
    private static final class Fila extends EventQueue {
        /**
         * Windows already open when the queue is built are ignored, so only a dialog opened by the
         * transfer counts.
         */
        private final Set<Window> antes = Set.of(Window.getWindows());
        /**
         * Written on the event thread and read by the test thread, hence volatile.
         */
        private volatile boolean visto;

        @Override
        protected void dispatchEvent(final AWTEvent evento) {
            // Checking before and after each event catches a dialog that was shown during one
            // dispatch, even if a later event hides it again.
            ver();
            try {
                super.dispatchEvent(evento);
            } finally {
                ver();
            }
        }

        private void ver() {
            for (Window janela : Window.getWindows()) {
                visto |= janela instanceof FileProgressDialog && !antes.contains(janela)
                    && janela.isShowing();
            }
        }

        void retirar() {
            // pop is protected in EventQueue, so this method lets the test remove Fila and restore
            // the previous queue.
            pop();
        }
    }

    @Test
    void transmiteComProgresso() throws Exception {
        Fila fila = new Fila();
        // Pushed before the send so that every event of the dialog passes through Fila.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(fila);
        FileDeclaration arquivo = pequeno("12345678909-um.dec");
        TransmissionController controle = transmitir(arquivo);
        // An empty task, run and waited for on the event thread, lets the events queued by the
        // send be dispatched and seen by Fila before the queue is removed.
        SwingUtilities.invokeAndWait(() -> { });
        fila.retirar();
        assertTrue(fila.visto);
        assertFalse(Arrays.stream(Window.getWindows())
            .anyMatch(j -> j instanceof FileProgressDialog && j.isShowing()));
        assertTrue(recibo(arquivo).contains(";12345678909;CPF;20;2026;"));
        assertTrue(((String) controle.getResults().get(0)).startsWith("Arquivo recebido"));
        // The receipt name keeps the declaration's base name and swaps .dec for .REC:
        // 12345678909-um.dec gives 12345678909-um.REC.
        assertEquals("12345678909-um.REC", arquivo.getNomeArquivoRec());
    }

    @Test
    void transmiteLote() throws IOException {
        String[] nis = {"12345678909", "98765432100", "11122233344"};
        List<FileDeclaration> lote = new ArrayList<>();
        for (String ni : nis) {
            lote.add(arquivo(ni + "-lote.dec", Apoio.declaracao(cab(ni), Apoio.CONTEUDO)));
        }
        TransmissionController controle = new TransmissionController(lote, new ConfiguracaoEnvio());
        controle.transmit();
        // There is one result per file, and receipts are matched to files in list order, the
        // second field of each being that file's NI.
        assertEquals(3, controle.getResults().size());
        for (int i = 0; i < nis.length; i++) {
            assertEquals(nis[i], recibo(lote.get(i)).split(";")[1]);
        }
        // o mesmo controle transmite o lote de novo, numa nova conexão
        controle.transmit();
        // Results accumulate across calls, so the second run adds three to the three already held.
        assertEquals(6, controle.getResults().size());
    }

    @Test
    void retomaEnvioInterrompido() throws Exception {
        byte[] bytes = grande("22233344455", "54000");
        FileDeclaration arquivo = arquivo("22233344455-ret.dec", bytes);
        // Overwriting the disk copy with its first half after executar makes the send fail with
        // CorruptedFileException. The full bytes are then written back for the retry.
        Files.write(arquivo.getArquivo().toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        assertThrows(CorruptedFileException.class, () -> transmitir(arquivo));
        Files.write(arquivo.getArquivo().toPath(), bytes);
        // dá tempo ao servidor de guardar o envio interrompido
        Thread.sleep(200);
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // The resume offset is checked in what the retry prints on standard output.
        System.setOut(new PrintStream(saida, true));
        try {
            transmitir(arquivo);
        } finally {
            System.setOut(original);
        }
        // The retry must resume at the size of the half written before: for a file of L bytes the
        // message names L / 2, and the receipt still holds the hex MD5 of all L bytes.
        assertTrue(saida.toString().contains("Retomada a partir do byte " + bytes.length / 2 + ":"));
        assertTrue(recibo(arquivo).contains(HexFormat.of().formatHex(Apoio.md5(bytes))));
    }

    @Test
    void errosDoServidor() throws IOException {
        // 54000 and 54001 have the same length, so only the content differs. The server reports
        // the mismatch as a result, with no exception and no receipt.
        FileDeclaration alterado = arquivo("33344455566-alt.dec", grande("33344455566", "54000"));
        Files.write(alterado.getArquivo().toPath(), grande("33344455566", "54001"));
        TransmissionController controle = transmitir(alterado);
        assertNull(alterado.getRecibo());
        assertTrue(((String) controle.getResults().get(0)).contains("não conferem"));

        File sped = Apoio.gravar("sped-fatal.txt", Apoio.declaracao(Apoio.CABECALHO, Apoio.CONTEUDO));
        // The map gives the file, NI, zero signatures with empty position arrays, the size and the
        // file's MD5, and the server answers with a fatal protocol error.
        SpedFile semId = new SpedFile(Map.of("arquivo", sped, "NI", "12345678909", "tipoNI", "CPF",
            "quantidadeAssinaturas", 0, "listaPosicoesInicioAssinaturas", new long[0],
            "listaPosicoesFimAssinaturas", new long[0], "tamanhoArquivoSemAssinatura", sped.length(),
            "hashArquivo", Apoio.md5(Files.readAllBytes(sped.toPath()))));
        semId.executar();
        Throwable erro = causa(semId);
        assertInstanceOf(ErroProtocolo.class, erro);
        assertTrue(((ErroProtocolo) erro).isFatal());

        // A second server built with 50 instead of Long.MAX_VALUE leaves the small file with no
        // result and no receipt.
        ServidorRecepcao limitado = Apoio.servidor(50);
        try {
            FileDeclaration excedente = pequeno("12345678909-lim.dec");
            assertTrue(transmitir(excedente).getResults().isEmpty());
            assertNull(excedente.getRecibo());
        } finally {
            limitado.parar();
        }
    }

    @Test
    void errosDeConexao() throws IOException {
        FileDeclaration arquivo = pequeno("12345678909-con.dec");
        // A blank server name makes the send fail with ErroTransmissao, whose message names the
        // build. The finally block puts localhost back.
        Mensagens.definirValorGlobal("transmissao.servidor", " ");
        try {
            Throwable erro = causa(arquivo);
            assertInstanceOf(ErroTransmissao.class, erro);
            assertEquals(Mensagens.formatar("transmissao.erro.ambiente_inexistente",
                new Object[] {Mensagens.obterTexto("build.nome")}), erro.getMessage());
        } finally {
            Mensagens.definirValorGlobal("transmissao.servidor", "localhost");
        }
        // With the test server stopped, the same file fails with ErroConexao instead.
        servidor.parar();
        assertInstanceOf(ErroConexao.class, causa(arquivo));
    }

    @Test
    void cancelaPeloDialogo() throws Exception {
        FileDeclaration arquivo = pequeno("12345678909-can.dec");
        // Windows open before the test are excluded so the click goes to the transfer's own
        // dialog. The dialog found is kept for the server thread.
        Set<Window> antes = Set.of(Window.getWindows());
        AtomicReference<Window> dialogo = new AtomicReference<>();
        Apoio.quandoVisivel(j -> j instanceof FileProgressDialog && !antes.contains(j), j -> {
            Apoio.procurar(j, JButton.class).doClick();
            dialogo.set(j);
        });
        // servidor que só responde depois que o monitor viu o cancelamento e fechou o diálogo
        try (ServerSocket mudo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Mensagens.definirValorGlobal("transmissao.servidor.porta",
                String.valueOf(mudo.getLocalPort()));
            Thread servidorMudo = new Thread(() -> {
                try (Socket socket = mudo.accept()) {
                    // The reply is held back until the dialog has been clicked and is no longer
                    // showing.
                    while (dialogo.get() == null || dialogo.get().isShowing()) {
                        Thread.sleep(20);
                    }
                    DataOutputStream saida = new DataOutputStream(socket.getOutputStream());
                    // Sends RETOMADA, a length of 8 and a long of 0, then drains the input until
                    // the client closes the connection.
                    saida.writeByte(ProtocoloTransmissao.RETOMADA);
                    saida.writeShort(8);
                    saida.writeLong(0);
                    saida.flush();
                    socket.getInputStream().transferTo(OutputStream.nullOutputStream());
                } catch (IOException | InterruptedException exc) {
                    // conexão encerrada pelo cliente
                }
            });
            // Daemon, so a thread still blocked in accept or read does not keep the JVM running.
            servidorMudo.setDaemon(true);
            servidorMudo.start();
            // The cancel from the dialog must surface as the cause of ErroEnvio.
            assertInstanceOf(CancelException.class, causa(arquivo));
        }
    }
}
