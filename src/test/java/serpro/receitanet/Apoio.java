package serpro.receitanet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import servidor.ServidorRecepcao;

/**
 * Apoio aos testes: servidor substituto, declarações, chaves de assinatura e janelas.
 */
final class Apoio {

    /** Cabeçalho no layout atual: CPF 12345678909, UF 35, arquivo 20, exercício 2026. */
    static final String CABECALHO = "DECL|IRPF2026|CPF|12345678909|MARIA DA SILVA|35|20|2026|0|1.3|"
        + "10|00112233445566778899AABBCCDDEEFF|2025|12|2026|N";

    /** Cabeçalho no layout antigo: CNPJ 11222333000181, UF 35, arquivo 40, retificadora 1. */
    static final String CABECALHO_ANTIGO = "ECF2025|CNPJ|11222333000181|EMPRESA LTDA|35|40|2025|1|"
        + "2.0|10|00112233445566778899AABBCCDDEEFF|2024|12";

    static final String CONTEUDO = "R10|RENDIMENTOS|54000,00\nR90|TOTAL|1\n";

    static final char[] SENHA = "senha123".toCharArray();

    static final File DIRETORIO = new File("target/teste-receitanet").getAbsoluteFile();

    static {
        DIRETORIO.mkdirs();
        Mensagens.definirValorGlobal("receitanet.config.diretorioBase", DIRETORIO.getPath());
    }

    private Apoio() {
    }

    /** Inicia o servidor substituto numa porta livre e aponta as configurações para ele. */
    static ServidorRecepcao servidor(final long tamanhoMaximo) throws IOException {
        ServidorRecepcao servidor = new ServidorRecepcao(0, tamanhoMaximo);
        servidor.iniciar();
        String porta = String.valueOf(servidor.getPorta());
        for (String chave : new String[] {"transmissao.servidor.porta",
            "transmissao.sped.servidor.porta", "ambiente.homologacao.porta",
            "ambiente.producao.porta"}) {
            Mensagens.definirValorGlobal(chave, porta);
        }
        return servidor;
    }

    /** Declaração com o cabeçalho e o conteúdo informados, seguidos da linha de controle. */
    static byte[] declaracao(final String cabecalho, final String conteudo) {
        String[] campos = cabecalho.split("\\|");
        String uf = cabecalho.startsWith("DECL|") ? campos[5] : campos[4];
        String texto = cabecalho + "\n" + conteudo;
        byte[] corpo = texto.getBytes(StandardCharsets.ISO_8859_1);
        return (texto + uf + "|" + HexFormat.of().formatHex(md5(corpo)) + "\n")
            .getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Grava a declaração num arquivo cujo nome começa pelo NI do cabeçalho. */
    static File gravar(final String nome, final byte[] bytes) throws IOException {
        File arquivo = new File(DIRETORIO, nome);
        Files.write(arquivo.toPath(), bytes);
        return arquivo;
    }

    static byte[] md5(final byte[] dados) {
        try {
            return MessageDigest.getInstance("MD5").digest(dados);
        } catch (NoSuchAlgorithmException exc) {
            throw new IllegalStateException(exc);
        }
    }

    /** Cria com o keytool um PKCS#12 com um certificado RSA e o torna o das configurações. */
    static File chaves() throws IOException, InterruptedException {
        File arquivo = new File(DIRETORIO, "chaves.p12");
        if (!arquivo.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "teste", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Teste", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", arquivo.getPath(), "-storepass", new String(SENHA),
                "-keypass", new String(SENHA)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool falhou");
            }
        }
        Mensagens.definirValorGlobal("receitanet.config.certificados.arquivo", arquivo.getPath());
        Mensagens.definirValorGlobal("receitanet.config.certificados.senha", new String(SENHA));
        return arquivo;
    }

    /**
     * Quando aparecer uma janela visível que atenda ao critério, executa a ação sobre ela na
     * thread de eventos, uma única vez, depois de dar tempo ao diálogo modal de terminar de abrir.
     */
    static Thread quandoVisivel(final Predicate<Window> criterio, final Consumer<Window> acao) {
        Thread vigia = new Thread(() -> {
            try {
                while (true) {
                    for (Window janela : Window.getWindows()) {
                        if (janela.isShowing() && criterio.test(janela)) {
                            Thread.sleep(300);
                            SwingUtilities.invokeLater(() -> acao.accept(janela));
                            return;
                        }
                    }
                    Thread.sleep(50);
                }
            } catch (InterruptedException exc) {
                // vigia encerrado
            }
        });
        vigia.setDaemon(true);
        vigia.start();
        return vigia;
    }

    /** @return o primeiro componente do tipo informado dentro do contêiner, ou null. */
    static <T extends Component> T procurar(final Container conteiner, final Class<T> tipo) {
        for (Component filho : conteiner.getComponents()) {
            if (tipo.isInstance(filho)) {
                return tipo.cast(filho);
            }
            if (filho instanceof Container) {
                T achado = procurar((Container) filho, tipo);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }
}
