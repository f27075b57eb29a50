// Stand-in (substituto) para o servidor de recepção, que recebe os arquivos transmitidos e responde
// com recibos: escrito a partir do protocolo das classes Conexao, EnvioCabecalho e
// ProtocoloTransmissao de serpro.receitanet, sem o código original.
package servidor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Servidor de recepção de arquivos.
 * <p>
 * Por arquivo: lê o cabeçalho, a assinatura (MD5 dos dados) e um pacote por seção; responde
 * RETOMADA com a posição do envio; lê os dados; confere o MD5; responde FIM se outros arquivos
 * seguem ou, depois do último, um PACOTE com o recibo de cada arquivo da conexão. Os envios
 * interrompidos ficam guardados em memória para a retomada. Cada recibo é escrito em uma linha da
 * saída padrão.
 * </p>
 * <p>
 * Recusas: um arquivo cujos dados passam de <code>tamanhoMaximo</code> recebe CANCELAMENTO durante
 * o envio; ERRO fatal (e fim da conexão) quando o cabeçalho não se lê (versão, que não é
 * conferida, seguida de pares <code>writeUTF</code>) ou quando falta um campo obrigatório ou está
 * vazio; ERRO não fatal quando o MD5 dos dados difere da assinatura.
 * </p>
 * <p>
 * Recibo (texto UTF-8, campos separados por ponto e vírgula): número (os 8 primeiros bytes do MD5
 * dos dados, módulo 10<sup>10</sup>, com 10 dígitos), NI, tipo do NI, tipo do arquivo, exercício,
 * tamanho, MD5 em hexadecimal, data (dd/MM/yyyy), hora (HH:mm:ss) e multa (S/N).
 * </p>
 * <p>
 * Uso: <code>java servidor.ServidorRecepcao porta [tamanhoMaximo]</code>.
 * </p>
 */
public final class ServidorRecepcao {

    static final int RETOMADA = 0x10;
    static final int ERRO = 0x11;
    static final int FIM = 0x12;
    static final int CANCELAMENTO = 0x13;
    static final int PACOTE = 0x14;

    /** Campos que todo cabeçalho deve trazer. */
    private static final String[] CAMPOS_OBRIGATORIOS = { "recomecar", "restantes", "ni",
        "tipoNI", "idArquivo", "secoes", "tamanho" };

    private final int portaPedida;
    private final long tamanhoMaximo;

    /** Envios interrompidos: bytes já recebidos, pela identificação do arquivo. */
    private final Map parciais = new HashMap();
    private final Set clientes = new HashSet();

    private ServerSocket servidor;
    private Thread aceitador;

    /**
     * @param porta Porta TCP; zero escolhe uma porta livre.
     * @param tamanhoMaximo Maior arquivo aceito, em bytes.
     */
    public ServidorRecepcao(final int porta, final long tamanhoMaximo) {
        this.portaPedida = porta;
        this.tamanhoMaximo = tamanhoMaximo;
    }

    /**
     * Abre a porta e passa a atender conexões em outra thread.
     *
     * @throws IOException se a porta não puder ser aberta.
     */
    public void iniciar() throws IOException {
        servidor = new ServerSocket(portaPedida, 50, InetAddress.getLoopbackAddress());
        aceitador = new Thread(new Runnable() {
            public void run() {
                aceitar();
            }
        }, "ServidorRecepcao-" + servidor.getLocalPort());
        aceitador.setDaemon(true);
        aceitador.start();
    }

    /** @return Porta em que o servidor atende. */
    public int getPorta() {
        return servidor.getLocalPort();
    }

    /**
     * Fecha a porta e as conexões abertas.
     *
     * @throws IOException se a porta não puder ser fechada.
     */
    public void parar() throws IOException {
        servidor.close();
        synchronized (clientes) {
            for (Iterator i = clientes.iterator(); i.hasNext();) {
                ((Socket) i.next()).close();
            }
        }
    }

    public static void main(final String[] args) throws IOException, InterruptedException {
        if (args.length < 1) {
            System.err.println("Uso: java servidor.ServidorRecepcao porta [tamanhoMaximo]");
            System.exit(2);
        }
        long maximo = args.length > 1 ? Long.parseLong(args[1]) : Long.MAX_VALUE;
        ServidorRecepcao recepcao = new ServidorRecepcao(Integer.parseInt(args[0]), maximo);
        recepcao.iniciar();
        System.err.println("Servidor de recepção na porta " + recepcao.getPorta());
        recepcao.aceitador.join();
    }

    private void aceitar() {
        while (!servidor.isClosed()) {
            try {
                final Socket cliente = servidor.accept();
                synchronized (clientes) {
                    clientes.add(cliente);
                }
                Thread sessao = new Thread(new Runnable() {
                    public void run() {
                        atender(cliente);
                    }
                }, "Sessao-" + cliente.getPort());
                sessao.setDaemon(true);
                sessao.start();
            } catch (IOException exc) {
                // Porta fechada por parar().
            }
        }
    }

    private void atender(final Socket cliente) {
        try {
            try {
                Sessao sessao = new Sessao(cliente);
                sessao.executar();
            } finally {
                cliente.close();
            }
        } catch (IOException exc) {
            // Conexão encerrada pelo cliente.
        } finally {
            synchronized (clientes) {
                clientes.remove(cliente);
            }
        }
    }

    /** Cabeçalho recusado: o servidor responde ERRO fatal e encerra a conexão. */
    private static final class Recusa extends Exception {
        final String codigo;

        Recusa(final String codigo, final String texto) {
            super(texto);
            this.codigo = codigo;
        }
    }

    /** Arquivo recebido que aguarda o envio do seu recibo. */
    private static final class Recebido {
        final Map cabecalho;
        final byte[] md5;
        final LocalDateTime momento;

        Recebido(final Map cabecalho, final byte[] md5,
                final LocalDateTime momento) {
            this.cabecalho = cabecalho;
            this.md5 = md5;
            this.momento = momento;
        }
    }

    /** Atendimento de uma conexão. */
    private final class Sessao {
        private final DataInputStream entrada;
        private final DataOutputStream saida;
        private final List recebidos = new ArrayList();

        Sessao(final Socket socket) throws IOException {
            entrada = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            saida = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void executar() throws IOException {
            try {
                while (receberArquivo()) {
                    // próximo arquivo da mesma conexão
                }
            } catch (Recusa recusa) {
                enviarErro(true, recusa.codigo, recusa.getMessage());
            }
        }

        /**
         * @return <code>false</code> quando a conexão deve ser encerrada.
         */
        private boolean receberArquivo() throws IOException, Recusa {
            byte[] quadro = ler(true);
            if (quadro == null) {
                return false;
            }
            Map cabecalho = lerCabecalho(quadro);
            long tamanho = Long.parseLong((String) cabecalho.get("tamanho"));
            long restantes = Long.parseLong((String) cabecalho.get("restantes"));
            long secoes = Long.parseLong((String) cabecalho.get("secoes"));

            byte[] assinatura = ler(false);
            for (long i = 0; i < secoes; i++) {
                ler(false);
            }

            String chave = cabecalho.get("ni") + "|" + cabecalho.get("tipoNI") + "|"
                    + cabecalho.get("idArquivo") + "|" + tamanho + "|" + hex(assinatura);
            ByteArrayOutputStream dados = new ByteArrayOutputStream();
            synchronized (parciais) {
                byte[] parcial = (byte[]) parciais.remove(chave);
                if (parcial != null && !"S".equals(cabecalho.get("recomecar"))) {
                    dados.write(parcial);
                    System.out.println("Retomada a partir do byte " + parcial.length + ": " + chave);
                }
            }
            ByteArrayOutputStream retomada = new ByteArrayOutputStream();
            new DataOutputStream(retomada).writeLong(dados.size());
            enviar(RETOMADA, retomada.toByteArray());

            while (dados.size() < tamanho) {
                byte[] bloco;
                try {
                    bloco = ler(false);
                } catch (IOException exc) {
                    // Envio interrompido: guarda o recebido para a retomada.
                    if (dados.size() > 0) {
                        synchronized (parciais) {
                            parciais.put(chave, dados.toByteArray());
                        }
                    }
                    throw exc;
                }
                dados.write(bloco);
                if (dados.size() > tamanhoMaximo) {
                    enviar(CANCELAMENTO, new byte[0]);
                    // Descarta o que o cliente ainda enviar até ele fechar a conexão.
                    while (ler(true) != null) {
                        // descartado
                    }
                    return false;
                }
            }

            byte[] md5 = md5(dados.toByteArray());
            if (!Arrays.equals(md5, assinatura)) {
                enviarErro(false, "HASH", "Os dados recebidos não conferem com a assinatura"
                        + " MD5 do arquivo. Transmita o arquivo novamente.");
                return true;
            }
            recebidos.add(new Recebido(cabecalho, md5, LocalDateTime.now()));
            if (restantes > 0) {
                enviar(FIM, new byte[0]);
                return true;
            }
            for (int i = 0; i < recebidos.size(); i++) {
                enviarPacote((Recebido) recebidos.get(i), recebidos.size() - 1 - i);
            }
            recebidos.clear();
            return true;
        }

        private Map lerCabecalho(final byte[] bytes) throws Recusa {
            Map cabecalho = new HashMap();
            DataInputStream campos = new DataInputStream(new ByteArrayInputStream(bytes));
            try {
                campos.readUnsignedByte();
                while (campos.available() > 0) {
                    String nome = campos.readUTF();
                    cabecalho.put(nome, campos.readUTF());
                }
            } catch (IOException exc) {
                throw new Recusa("CABECALHO", "Cabeçalho de transmissão malformado.");
            }
            for (String campo : CAMPOS_OBRIGATORIOS) {
                if (!cabecalho.containsKey(campo) || ((String) cabecalho.get(campo)).isEmpty()) {
                    throw new Recusa("CABECALHO", "O cabeçalho de transmissão não informa o campo "
                            + campo + ".");
                }
            }
            return cabecalho;
        }

        private void enviarPacote(final Recebido recebido, final int restantes)
                throws IOException {
            Map cabecalho = recebido.cabecalho;
            boolean multa = temMulta((String) cabecalho.get("exercicio"), recebido.momento);
            String hash = hex(recebido.md5);
            String numero = String.format("%010d",
                    (toLong(recebido.md5) & Long.MAX_VALUE) % 10_000_000_000L);
            Object[] campos = { numero, cabecalho.get("ni"), cabecalho.get("tipoNI"),
                cabecalho.get("idArquivo"), cabecalho.get("exercicio"), cabecalho.get("tamanho"),
                hash, recebido.momento.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                recebido.momento.format(DateTimeFormatter.ofPattern("HH:mm:ss")),
                multa ? "S" : "N" };
            StringBuilder recibo = new StringBuilder();
            for (int i = 0; i < campos.length; i++) {
                recibo.append(i == 0 ? "" : ";").append(campos[i]);
            }
            String texto = "Arquivo recebido com sucesso. Recibo nº " + numero + "."
                    + (multa ? " Entrega em atraso: há multa a pagar." : "");

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream pacote = new DataOutputStream(bytes);
            pacote.writeShort(restantes);
            pacote.writeBoolean(multa);
            pacote.writeUTF(texto);
            pacote.write(recibo.toString().getBytes(StandardCharsets.UTF_8));
            enviar(PACOTE, bytes.toByteArray());
            System.out.println(recibo);
        }

        private void enviarErro(final boolean fatal, final String codigo, final String texto)
                throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream erro = new DataOutputStream(bytes);
            erro.writeBoolean(fatal);
            erro.writeUTF(codigo);
            erro.writeUTF(texto);
            enviar(ERRO, bytes.toByteArray());
        }

        /**
         * @param fimPermitido <code>true</code> se a conexão pode terminar antes deste pacote.
         * @return Os dados, ou <code>null</code> se a conexão terminou onde era permitido.
         */
        private byte[] ler(final boolean fimPermitido) throws IOException {
            int tipo = entrada.read();
            if (tipo == -1) {
                if (fimPermitido) {
                    return null;
                }
                throw new EOFException("Conexão encerrada pelo cliente.");
            }
            byte[] dados = new byte[entrada.readUnsignedShort()];
            entrada.readFully(dados);
            return dados;
        }

        private void enviar(final int tipo, final byte[] dados) throws IOException {
            saida.writeByte(tipo);
            saida.writeShort(dados.length);
            saida.write(dados);
            saida.flush();
        }
    }

    /**
     * Regra da multa: há multa quando o exercício do arquivo é um ano (4 dígitos) anterior ao
     * ano da recepção.
     */
    static boolean temMulta(final String exercicio, final LocalDateTime momento) {
        return exercicio != null && exercicio.matches("\\d{4}")
                && Integer.parseInt(exercicio) < momento.getYear();
    }

    static byte[] md5(final byte[] dados) {
        try {
            return MessageDigest.getInstance("MD5").digest(dados);
        } catch (NoSuchAlgorithmException exc) {
            throw new IllegalStateException(exc);
        }
    }

    static String hex(final byte[] bytes) {
        StringBuilder texto = new StringBuilder();
        for (byte b : bytes) {
            texto.append(String.format("%02x", b & 0xff));
        }
        return texto.toString();
    }

    private static long toLong(final byte[] bytes) {
        long valor = 0;
        for (int i = 0; i < 8; i++) {
            valor = (valor << 8) | (bytes[i] & 0xff);
        }
        return valor;
    }
}
