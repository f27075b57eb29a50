/*
 * Exercises signing end to end with a throwaway RSA key pair made by Apoio.chaves: Assinador
 * produces signature blocks, Assinatura parses them and checks them against file bytes, and
 * declaration, envelope and SPED files are signed, read back and sent to the substitute server.
 * Tests that open modal dialogs start an Apoio.quandoVisivel watcher before the blocking call,
 * because that call does not return until the watcher's action closes or answers the dialog.
 */
package serpro.receitanet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;

import jsignnet.aplicacao.Hash;
import jsignnet.crypto.X509CertificadoWrapper;
import jsignnet.gui.DialogoCertificados;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import serpro.receitanet.envelope.GeradorEnvelope;
import servidor.ServidorRecepcao;

class AssinaturaTest {

    /**
     * Monitor passed wherever a call needs one but no progress should be shown.
     */
    private static final ProgressMonitor NULO = NullProgressMonitor.getInstance();

    /**
     * Set once before any test; Apoio.chaves reuses the keystore file if it already exists and
     * registers its path and password in the global settings.
     */
    private static File chaves;

    @BeforeAll
    static void preparar() throws Exception {
        chaves = Apoio.chaves();
    }

    /**
     * Loads the first certificate of the test keystore directly, so signing with this Assinador
     * does not open the certificate dialog that a bare Assinador(null) shows in
     * dialogoCertificados.
     */
    private static Assinador assinador() throws Exception {
        Assinador assinador = new Assinador(null);
        assinador.definirCertificado((X509CertificadoWrapper) X509CertificadoWrapper.listar(chaves, Apoio.SENHA).get(0), Apoio.SENHA);
        return assinador;
    }

    /**
     * Writes a declaration built by Apoio and runs executar, so callers start from a read and
     * checked file; the name begins with the leading digits of the header's NI.
     */
    private static FileDeclaration declaracao(final String nome, final String cabecalho) throws Exception {
        FileDeclaration arquivo = new FileDeclaration(
            Apoio.gravar(nome, Apoio.declaracao(cabecalho, Apoio.CONTEUDO)), null, NULO);
        arquivo.executar();
        return arquivo;
    }

    /**
     * Simulates the user closing the certificate dialog; call it before the step that opens the
     * dialog, since that step blocks until the window goes away.
     */
    private static void fecharDialogo() {
        Apoio.quandoVisivel(j -> j instanceof DialogoCertificados,
            j -> j.dispatchEvent(new WindowEvent(j, WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    void assinarEVerificar() throws Exception {
        // Signs with SHA-1 and parses the block back; verificar gets the file and the count of
        // leading bytes that were signed, and the parsed digest must equal a direct SHA-1 of the
        // data.
        byte[] dados = "conteudo assinado\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] bloco = assinador().assinarStream(new ByteArrayInputStream(dados), Hash.SHA1);
        Assinatura assinatura = new Assinatura(bloco);
        assertEquals(Hash.SHA1, assinatura.getAlgoritmo());
        File arquivo = Apoio.gravar("assinado.bin", dados);
        assertTrue(assinatura.verificar(arquivo, dados.length, NULO));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(dados), assinatura.getDigest());
        // XOR with 1 turns the leading 'c' into 'b', so the same block must no longer verify.
        dados[0] ^= 1;
        File alterado = Apoio.gravar("alterado.bin", dados);
        assertFalse(new Assinatura(bloco).verificar(alterado, dados.length, NULO));

        // Restores the byte and lays out the data followed by the block, the shape of a signed
        // file, to read the block back from inside it.
        dados[0] ^= 1;
        byte[] completo = new byte[dados.length + bloco.length];
        System.arraycopy(dados, 0, completo, 0, dados.length);
        System.arraycopy(bloco, 0, completo, dados.length, bloco.length);
        File comBloco = Apoio.gravar("com-bloco.bin", completo);
        try (RandomAccessFile raf = new RandomAccessFile(comBloco, "r")) {
            // The end position is inclusive: the data is 18 bytes, so the block runs from offset
            // 18 to completo.length - 1.
            Assinatura lida = new Assinatura(raf, dados.length, completo.length - 1);
            assertArrayEquals(bloco, lida.getConteudo());
            assertTrue(lida.verificar(comBloco, dados.length, NULO));
            // A start after the end, or a negative start, is refused instead of read.
            assertThrows(EnvelopeBusinessException.class, () -> new Assinatura(raf, 10, 9));
            assertThrows(EnvelopeBusinessException.class, () -> new Assinatura(raf, -1, 9));
        }
    }

    @Test
    void dialogoCertificados() throws Exception {
        byte[] dados = "escolhido no dialogo\n".getBytes(StandardCharsets.ISO_8859_1);
        File arquivo = Apoio.gravar("dialogo.bin", dados);
        // Here Assinador(null) has no certificate, so assinarDigest opens DialogoCertificados; the
        // watcher selects the first entry and clicks the default button, which must read
        // "Assinar".
        Apoio.quandoVisivel(j -> j instanceof DialogoCertificados, j -> {
            Apoio.procurar((JDialog) j, JList.class).setSelectedIndex(0);
            assertEquals("Assinar", ((JDialog) j).getRootPane().getDefaultButton().getText());
            ((JDialog) j).getRootPane().getDefaultButton().doClick();
        });
        // Signs the MD5 of the data, and the resulting block still verifies against the file.
        byte[] bloco = new Assinador(null).assinarDigest(Apoio.md5(dados));
        assertTrue(new Assinatura(bloco).verificar(arquivo, dados.length, NULO));

        // Closing the dialog instead of choosing makes assinarDigest return null.
        fecharDialogo();
        assertNull(new Assinador(null).assinarDigest(Apoio.md5(dados)));

        FileDeclaration declaracao = declaracao("11222333-cancela.dec", Apoio.CABECALHO_ANTIGO);
        fecharDialogo();
        // Cancelling the dialog that aplicarConfiguracao opens throws CancelException and leaves
        // the layout version at 0.
        assertThrows(CancelException.class, () -> declaracao.aplicarConfiguracao(new Assinador(null)));
        assertEquals(0, declaracao.getVersaoLayout());
    }

    @Test
    void assinarDeclaracao() throws Exception {
        File destino = new File(Apoio.DIRETORIO, "11222333-envelopado.dec");
        // Removes a destination left by an earlier run, so the envelope read below can only come
        // from this signing.
        destino.delete();
        FileDeclaration declaracao = declaracao("11222333-retifica.dec", Apoio.CABECALHO_ANTIGO);
        // Two watchers run at once: one answers yes to the "DEBUG" question, the other waits for a
        // dialog holding a JFileChooser and approves the destination file.
        responder(JOptionPane.YES_OPTION);
        Apoio.quandoVisivel(j -> j instanceof JDialog && Apoio.procurar((JDialog) j, JFileChooser.class) != null,
            j -> {
                JFileChooser seletor = Apoio.procurar((JDialog) j, JFileChooser.class);
                seletor.setSelectedFile(destino);
                seletor.approveSelection();
            });
        // One section is expected; the saved envelope is read back as a rectifying file with one
        // signature, matching the retificadora field 1 and the CNPJ of CABECALHO_ANTIGO.
        declaracao.aplicarConfiguracao(assinador());
        assertEquals(1, declaracao.getSecoes().length);

        SignedEnvelopeFile envelopado = new SignedEnvelopeFile(destino, null);
        envelopado.executar();
        assertTrue(envelopado.isRetificador());
        assertEquals(1, envelopado.getQuantidadeAssinaturas());
        assertEquals("11222333000181", envelopado.getIdentificadorSistema());

        FileDeclaration original = declaracao("12345678-original.dec", Apoio.CABECALHO);
        // Answering no makes signing a current-layout declaration fail with ErroAssinatura; the
        // watcher is then interrupted so it stops polling if the question never appeared.
        Thread nao = responder(JOptionPane.NO_OPTION);
        assertThrows(ErroAssinatura.class, () -> original.aplicarConfiguracao(assinador()));
        nao.interrupt();
    }

    /**
     * Answers the question by setting the value of the option pane inside the dialog titled
     * "DEBUG".
     */
    private static Thread responder(final int resposta) {
        return Apoio.quandoVisivel(j -> j instanceof JDialog && "DEBUG".equals(((JDialog) j).getTitle()),
            j -> Apoio.procurar((JDialog) j, JOptionPane.class).setValue(resposta));
    }

    /**
     * Builds an envelope whose fields match CABECALHO_ANTIGO (competence 12/2024, file type 40,
     * CNPJ, retificadora 1) with the content's MD5 as hash, and writes content followed by
     * envelope; certificavel decides whether the test later expects signing to be allowed.
     */
    private static File envelopado(final String nome, final boolean certificavel) throws Exception {
        byte[] conteudo = Apoio.declaracao(Apoio.CABECALHO_ANTIGO, Apoio.CONTEUDO);
        GeradorEnvelope gerador = new GeradorEnvelope();
        gerador.setCompetencia(2024, 12);
        gerador.setCodigoTipoArquivo(40);
        gerador.setVersaoPGD(10);
        gerador.setSistema("ECF2025");
        gerador.setNI("11222333000181", "CNPJ");
        gerador.setNome("EMPRESA LTDA");
        gerador.setExercicioArquivo("2025");
        gerador.setControleRFB(conteudo.length);
        gerador.setRetificadora(1);
        gerador.setCertificavel(certificavel);
        gerador.setHashArquivo(Apoio.md5(conteudo));
        byte[] envelope = gerador.gerarEnvelope();
        byte[] tudo = new byte[conteudo.length + envelope.length];
        System.arraycopy(conteudo, 0, tudo, 0, conteudo.length);
        System.arraycopy(envelope, 0, tudo, conteudo.length, envelope.length);
        return Apoio.gravar(nome, tudo);
    }

    @Test
    void assinarEnvelope() throws Exception {
        // The substitute server accepts up to 1,000,000 bytes and is stopped in finally so its
        // port does not outlive the test.
        ServidorRecepcao servidor = Apoio.servidor(1_000_000);
        try {
            SignedEnvelopeFile arquivo = new SignedEnvelopeFile(envelopado("11222333-certificavel.dec", true), null);
            arquivo.executar();
            // A freshly read envelope reports layout 0; signing adds one SHA-1 section.
            assertEquals(0, arquivo.getVersaoLayout());
            Assinador assinador = assinador();
            arquivo.aplicarConfiguracao(assinador);
            assertEquals(1, arquivo.getSecoes().length);
            assertEquals(Hash.SHA1, arquivo.getSecoes()[0].getAlgoritmo());
            // After the now signed file is read again, a second signing is refused.
            arquivo.executar();
            assertThrows(ErroAssinatura.class, () -> arquivo.aplicarConfiguracao(assinador));

            TransmissionController controle = new TransmissionController(arquivo, new ConfiguracaoEnvio());
            // Transmission must yield a receipt and exactly one result.
            controle.transmit();
            assertNotNull(arquivo.getRecibo());
            assertEquals(1, controle.getResults().size());

            SignedEnvelopeFile fixo = new SignedEnvelopeFile(envelopado("11222333-fixo.dec", false), null);
            // Built with certificavel false, this envelope cannot be signed at all.
            assertThrows(ErroAssinatura.class, () -> fixo.aplicarConfiguracao(assinador));
        } finally {
            servidor.parar();
        }
    }

    /**
     * Parameters for a SPED file whose signed part is the first prefixo bytes: the block starts
     * right after them and ends at fim, the last byte, and dadosValidador repeats the given hash.
     */
    private static Map sped(final File arquivo, final int prefixo, final long fim, final byte[] hash) {
        Map mapa = new HashMap();
        mapa.put("arquivo", arquivo);
        mapa.put("idArquivo", 70);
        mapa.put("NI", "11222333000181");
        mapa.put("tipoNI", "CNPJ");
        mapa.put("UF", "SP");
        mapa.put("retificador", 0);
        mapa.put("periodoCompetencia", 12);
        mapa.put("anoCompetencia", 2025);
        mapa.put("hashArquivo", hash);
        mapa.put("dadosValidador", hash);
        mapa.put("versaoDesenvolvimento", Boolean.FALSE);
        mapa.put("quantidadeAssinaturas", 1);
        mapa.put("listaPosicoesInicioAssinaturas", new long[] {prefixo});
        mapa.put("listaPosicoesFimAssinaturas", new long[] {fim});
        mapa.put("tamanhoArquivoSemAssinatura", Long.valueOf(prefixo));
        return mapa;
    }

    @Test
    void sped() throws Exception {
        byte[] prefixo = "|0000|LECD|01012025|31122025|EMPRESA LTDA|\n|9999|2|\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] bloco = assinador().assinarStream(new ByteArrayInputStream(prefixo), Hash.SHA1);
        byte[] tudo = new byte[prefixo.length + bloco.length];
        System.arraycopy(prefixo, 0, tudo, 0, prefixo.length);
        System.arraycopy(bloco, 0, tudo, prefixo.length, bloco.length);
        File arquivo = Apoio.gravar("sped-assinado.txt", tudo);
        // hash is the SHA-1 of the prefix alone, the part the signature covers.
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(prefixo);
        long fim = tudo.length - 1;

        // The signed file is already written, so only this copy changes: byte 3 of "|0000|" goes
        // from '0' to '1'; hashAlterado matches the altered prefix, so the refusal cannot come
        // from a hash mismatch.
        tudo[3] ^= 1;
        File alterado = Apoio.gravar("sped-alterado.txt", tudo);
        byte[] hashAlterado = MessageDigest.getInstance("SHA-1").digest(Arrays.copyOf(tudo, prefixo.length));
        assertThrows(InvalidFileException.class,
            () -> new SpedFile(sped(alterado, prefixo.length, fim, hashAlterado)).executar());
        // A 10-byte hash is refused with the hashing_invalido message.
        InvalidFileException erro = assertThrows(InvalidFileException.class,
            () -> new SpedFile(sped(arquivo, prefixo.length, fim, new byte[10])).executar());
        assertEquals(Mensagens.obterTexto("msg.erro.arquivo_invalido.hashing_invalido"), erro.getMessage());

        ServidorRecepcao servidor = Apoio.servidor(1_000_000);
        try {
            SpedFile sped = new SpedFile(sped(arquivo, prefixo.length, fim, hash));
            sped.executar();
            assertEquals(1, sped.getSecoes().length);
            // Points the general port at 1 before transmitting; a receipt is still expected, so
            // this transmission does not rely on transmissao.servidor.porta. The value stays
            // changed globally until Apoio.servidor rewrites it.
            Mensagens.definirValorGlobal("transmissao.servidor.porta", "1");
            new TransmissionController(sped, new ConfiguracaoEnvio()).transmit();
            assertNotNull(sped.getRecibo());
        } finally {
            servidor.parar();
        }
    }
}
