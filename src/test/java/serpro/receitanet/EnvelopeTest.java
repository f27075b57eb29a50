/*
 * Builds SignedEnvelopeFile from a parameter map, whose stream is the declaration followed by a
 * generated envelope, sends it to the substitute server, and reads the same bytes back from a file
 * to recover the fields. The constructor rejects unknown keys, wrong value types, a null map and a
 * control number with a wrong check digit.
 */
package serpro.receitanet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import servidor.ServidorRecepcao;

/**
 * Envelope gerado de um mapa de parâmetros e importado do fim de um arquivo.
 */
class EnvelopeTest {

    static {
        Mensagens.definirValorGlobal("gui.progresso.exibir", "false");
    }

    /**
     * Built once and shared; each mapa call writes it under its own name.
     */
    private static final byte[] CONTEUDO = Apoio.declaracao(Apoio.CABECALHO, Apoio.CONTEUDO);

    /**
     * controleRFB 12345679 passes Misc.eValidoControleRFB: weights 2 to 8 on the digits 7654321
     * sum to 112, 112 mod 11 is 2, and 11 - 2 gives the final 9. The ext_Orgao key comes back as
     * field Orgao.
     */
    private static Map mapa(final String nome) throws Exception {
        Map m = new HashMap();
        m.put("arquivo", Apoio.gravar(nome, CONTEUDO));
        m.put("idArquivo", 20);
        m.put("NI", "12345678909");
        m.put("tipoNI", "CPF");
        m.put("nome", "MARIA DA SILVA");
        m.put("UF", "35");
        m.put("retificador", 0);
        m.put("anoCompetencia", 2025);
        m.put("periodoCompetencia", 12);
        m.put("hashArquivo", Apoio.md5(CONTEUDO));
        m.put("versaoDesenvolvimento", Boolean.FALSE);
        m.put("quantidadeAssinaturas", 0);
        m.put("listaPosicoesInicioAssinaturas", new long[0]);
        m.put("listaPosicoesFimAssinaturas", new long[0]);
        m.put("exercicioPA", "2026");
        m.put("exercicioArquivo", "2027");
        m.put("versaoPA", 103);
        m.put("identificadorSistema", "IRPF2026");
        m.put("controleRFB", "12345679");
        m.put("ext_Orgao", "RFB");
        return m;
    }

    @Test
    void transmiteDoMapa() throws Exception {
        SignedEnvelopeFile s = new SignedEnvelopeFile(mapa("12345678909-mapa.dec"));
        // The stream must start with the declaration bytes and be longer, the envelope following
        // them, and getTamanho must equal its full length.
        byte[] fluxo = s.abrirFluxo().readAllBytes();
        assertEquals(fluxo.length, s.getTamanho());
        assertTrue(fluxo.length > CONTEUDO.length);
        assertArrayEquals(CONTEUDO, Arrays.copyOf(fluxo, CONTEUDO.length));

        // 1 << 20 is 1,048,576 bytes.
        ServidorRecepcao servidor = Apoio.servidor(1 << 20);
        try {
            s.executar();
            new TransmissionController(s, new ConfiguracaoEnvio()).transmit();
            // The receipt is text split on ';'; field 5 is expected to carry the size sent and
            // field 1 the NI.
            String[] recibo = new String(s.getRecibo().getConteudo(), StandardCharsets.UTF_8)
                .split(";");
            assertEquals(String.valueOf(s.getTamanho()), recibo[5]);
            assertEquals("12345678909", recibo[1]);
        } finally {
            servidor.parar();
        }
    }

    @Test
    void importaDoArquivo() throws Exception {
        // Round trip: the stream built from the map is written to a file, and the file constructor
        // alone recovers the envelope fields, ext_ prefix removed.
        byte[] fluxo = new SignedEnvelopeFile(mapa("12345678909-origem.dec")).abrirFluxo()
            .readAllBytes();
        SignedEnvelopeFile s = new SignedEnvelopeFile(Apoio.gravar("12345678909-env.dec", fluxo),
            null);
        assertEquals("12345678909", s.getIdentificadorSistema());
        assertEquals(TipoNI.CONTRIBUINTE, s.getTipoNI());
        assertEquals("IRPF2026", s.getNI());
        assertEquals(20, s.getIdArquivo());
        assertEquals("MARIA DA SILVA", s.getNome());
        assertEquals("2026", s.getExercicioPA());
        assertEquals("2027", s.getExercicioArquivo());
        assertEquals(2025, s.getAnoCompetencia());
        assertEquals(12, s.getPeriodoCompetencia());
        assertEquals(Map.of("Orgao", "RFB"), s.getMapaCampos());
        assertEquals(fluxo.length, s.getTamanho());
        s.executar();

        fluxo[5] ^= 1;
        SignedEnvelopeFile alterado =
            new SignedEnvelopeFile(Apoio.gravar("12345678909-alterado.dec", fluxo), null);
        assertThrows(InvalidFileException.class, alterado::executar);
    }

    @Test
    void recusaParametros() throws Exception {
        Map m = mapa("12345678909-erro.dec");
        // idArquivo as a String is refused with a message naming the key, and so is an unknown
        // key.
        m.put("idArquivo", "20");
        ErroAcionamento erro = assertThrows(ErroAcionamento.class, () -> new SignedEnvelopeFile(m));
        assertTrue(erro.getMessage().contains("idArquivo"), erro.getMessage());
        m.put("idArquivo", 20);
        m.put("outro", 1);
        erro = assertThrows(ErroAcionamento.class, () -> new SignedEnvelopeFile(m));
        assertTrue(erro.getMessage().contains("outro"), erro.getMessage());
        assertThrows(ErroAcionamento.class, () -> new SignedEnvelopeFile((Map) null));

        m.remove("outro");
        // A last digit of 0 instead of 9 fails the check digit and is refused with
        // EnvelopeBusinessException.
        m.put("controleRFB", "12345670");
        assertThrows(EnvelopeBusinessException.class, () -> new SignedEnvelopeFile(m));

        // The written file is a plain declaration with no envelope, so reading it as an envelope
        // file fails at construction.
        File semEnvelope = (File) m.get("arquivo");
        assertThrows(InvalidFileException.class, () -> new SignedEnvelopeFile(semEnvelope, null));
    }
}
