/*
 * Reads declarations from files (FileDeclaration) and from byte arrays (BytesDeclaration), checks
 * their size, MD5 and content stream, and then checks refusals, each matched against the message
 * text of its key. Some refusals come from the constructor, others only from executar. The last
 * test flips global flags and resets them in finally, because other tests read the same settings.
 */
package serpro.receitanet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Leitura e conferência de declarações em arquivo e em bytes.
 */
class DeclaracaoTest {

    static {
        Mensagens.definirValorGlobal("gui.progresso.exibir", "false");
    }

    private static final String CORROMPIDO = "msg.erro.arquivo_invalido.arquivo_corrompido";
    private static final String NAO_PERMITIDA = "msg.erro.arquivo_invalido.declaracao_nao_permitida";

    /**
     * The constructor itself may refuse the file, as recusaDeclaracoes shows for name and header
     * errors.
     */
    private static FileDeclaration abrir(final String nome, final byte[] bytes) throws Exception {
        return new FileDeclaration(Apoio.gravar(nome, bytes), null, ProgressMonitor.create(null));
    }

    private static FileDeclaration abrir(final String nome, final String cabecalho) throws Exception {
        return abrir(nome, Apoio.declaracao(cabecalho, Apoio.CONTEUDO));
    }

    /**
     * executar must run first; afterwards size, MD5 and the reopened stream must all equal the
     * bytes written.
     */
    private static void conferir(final ArquivoTransmissao d, final byte[] bytes) throws Exception {
        d.executar();
        assertEquals(bytes.length, d.getTamanho());
        assertArrayEquals(Apoio.md5(bytes), d.getHashMd5());
        assertArrayEquals(bytes, d.abrirFluxo().readAllBytes());
    }

    /**
     * Checks both the exception type and that its message is the text of the key, so a refusal of
     * the right type but for another reason fails.
     */
    private static <T extends Throwable> T recusa(final Class<T> tipo, final String chave,
            final Executable acao) {
        T erro = assertThrows(tipo, acao);
        assertEquals(Mensagens.obterTexto(chave), erro.getMessage());
        return erro;
    }

    @Test
    void leArquivo() throws Exception {
        byte[] atual = Apoio.declaracao(Apoio.CABECALHO, Apoio.CONTEUDO);
        FileDeclaration d = abrir("12345678909-atual.dec", atual);
        conferir(d, atual);
        assertEquals("12345678909", d.getIdentificadorSistema());
        byte[] antigo = Apoio.declaracao(Apoio.CABECALHO_ANTIGO, Apoio.CONTEUDO);
        d = abrir("11222333-antigo.dec", antigo);
        conferir(d, antigo);
        assertEquals("11222333000181", d.getIdentificadorSistema());
        assertEquals("2025", d.getExercicioArquivo());

        // Each line is 4 + 1019 + 1 = 1024 bytes; 10 * 1024 + 1 lines give 10,486,784 bytes, one
        // line past 10 MiB of content.
        String linha = "R20|" + "X".repeat(1019) + "\n";
        byte[] grande = Apoio.declaracao(Apoio.CABECALHO, linha.repeat(10 * 1024 + 1));
        conferir(abrir("12345678909-grande.dec", grande), grande);
    }

    @Test
    void leBytes() throws Exception {
        for (String cabecalho : new String[] {Apoio.CABECALHO, Apoio.CABECALHO_ANTIGO}) {
            byte[] bytes = Apoio.declaracao(cabecalho, Apoio.CONTEUDO);
            conferir(new BytesDeclaration(bytes), bytes);
        }
    }

    @Test
    void recusaDeclaracoes() throws Exception {
        // The name must start with the header's NI; 12345670 does not match 12345678909, so the
        // constructor refuses it.
        recusa(InvalidFileException.class, "msg.erro.arquivo_invalido.nome_invalido",
            () -> abrir("12345670-nome.dec", Apoio.CABECALHO));

        byte[] bytes = Apoio.declaracao(Apoio.CABECALHO, Apoio.CONTEUDO);
        // CABECALHO.length() is the header's newline, so +3 is the '0' of R10; XOR with 1 makes it
        // R11, the control line's MD5 no longer matches, and both forms report a corrupted file on
        // executar.
        bytes[Apoio.CABECALHO.length() + 3] ^= 1;
        FileDeclaration alterado = abrir("12345678909-alterado.dec", bytes);
        recusa(InvalidFileException.class, CORROMPIDO, alterado::executar);
        BytesDeclaration alteradoBytes = new BytesDeclaration(bytes);
        recusa(InvalidFileException.class, CORROMPIDO, alteradoBytes::executar);

        // A non-numeric UF is refused with no cause, while an unknown NI type carries
        // UnsupportedDeclarationException as cause.
        assertNull(recusa(InvalidFileException.class, NAO_PERMITIDA,
            () -> abrir("12345678909-campo.dec", Apoio.CABECALHO.replace("|35|", "|3X|")))
            .getCause());
        assertInstanceOf(UnsupportedDeclarationException.class, recusa(InvalidFileException.class,
            NAO_PERMITIDA, () -> abrir("12345678909-tipo.dec", Apoio.CABECALHO.replace("|CPF|", "|RG|")))
            .getCause());
    }

    @Test
    void recusaBloqueioEDesenvolvimento() throws Exception {
        // Three variants of the current header: system DCRE, file type 11 instead of 20, and the
        // last field S instead of N.
        String sistema = Apoio.CABECALHO.replace("IRPF2026", "DCRE");
        String tipo = Apoio.CABECALHO.replace("|20|2026|", "|11|2026|");
        String desenvolvimento = Apoio.CABECALHO.substring(0, Apoio.CABECALHO.length() - 1) + "S";
        String bloqueio = "controle.erro.bloqueio_java";
        // By default the first two are blocked and the S variant opens.
        recusa(DeclarationException.class, bloqueio, () -> abrir("12345678909-s.dec", sistema));
        recusa(DeclarationException.class, bloqueio, () -> abrir("12345678909-t.dec", tipo));
        abrir("12345678909-d.dec", desenvolvimento);
        // With the block inhibited in a production build, the blocked ones open and the S variant
        // is refused; finally restores both global flags.
        try {
            Mensagens.definirValorGlobal("serpro.receitanet.inibir_bloqueio", "true");
            Mensagens.definirValorGlobal("build.producao", "true");
            abrir("12345678909-s.dec", sistema);
            abrir("12345678909-t.dec", tipo);
            recusa(InvalidFileException.class, NAO_PERMITIDA,
                () -> abrir("12345678909-d.dec", desenvolvimento));
        } finally {
            Mensagens.definirValorGlobal("serpro.receitanet.inibir_bloqueio", "false");
            Mensagens.definirValorGlobal("build.producao", "false");
        }
    }
}
