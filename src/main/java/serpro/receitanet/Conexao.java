package serpro.receitanet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Conexão TCP com o servidor de recepção. Cada pacote trocado tem 1 byte de tipo, 2 bytes de
 * tamanho (sem sinal) e o conteúdo.
 */
final class Conexao {

    private final Socket socket;
    private final DataInputStream entrada;
    private final DataOutputStream saida;
    private final String ambiente;
    private final int porta;

    /** Pacote já lido por {@link #isCancelado()} e ainda não entregue. */
    private Quadro pendente;

    private Conexao(final Socket socket, final String ambiente, final int porta)
            throws IOException {
        this.socket = socket;
        this.ambiente = ambiente;
        this.porta = porta;
        this.entrada = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.saida = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /**
     * Abre uma conexão com o servidor.
     *
     * @param endereco Endereço do servidor.
     * @param porta Porta TCP do servidor.
     * @param config Configuração de envio, que dá o tempo limite da conexão.
     * @return A conexão aberta.
     * @throws IOException se a conexão não puder ser aberta.
     */
    static Conexao abrir(final String endereco, final int porta, final ConfiguracaoEnvio config)
            throws IOException {
        int tempoLimite = config.getTempoLimite();
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(endereco, porta), tempoLimite);
            socket.setSoTimeout(tempoLimite);
            return new Conexao(socket, endereco, porta);
        } catch (IOException exc) {
            socket.close();
            throw exc;
        }
    }

    /** @return Endereço do servidor conectado. */
    String getAmbiente() {
        return ambiente;
    }

    /** @return Porta do servidor conectado. */
    int getPorta() {
        return porta;
    }

    /**
     * Envia um pacote ao servidor.
     *
     * @param tipo Tipo do pacote.
     * @param dados Conteúdo do pacote.
     * @throws IOException se a escrita falhar.
     */
    void enviar(final int tipo, final byte[] dados) throws IOException {
        saida.writeByte(tipo);
        saida.writeShort(dados.length);
        saida.write(dados);
        saida.flush();
    }

    /**
     * Obtém o próximo pacote do servidor: o que {@link #isCancelado()} já leu, ou o lido agora,
     * esperando por ele.
     *
     * @return O pacote recebido.
     * @throws IOException se a leitura falhar ou o servidor encerrar a conexão.
     */
    Quadro receber() throws IOException {
        if (pendente != null) {
            Quadro quadro = pendente;
            pendente = null;
            return quadro;
        }
        return ler();
    }

    private Quadro ler() throws IOException {
        int tipo = entrada.read();
        if (tipo == -1) {
            throw new EOFException("Conexão encerrada pelo servidor.");
        }
        byte[] dados = new byte[entrada.readUnsignedShort()];
        entrada.readFully(dados);
        return new Quadro(tipo, dados);
    }

    /**
     * Verifica, sem esperar, se o servidor mandou um pacote de cancelamento durante o envio. Um
     * pacote já disponível é lido e guardado para o próximo {@link #receber()}.
     *
     * @return <code>true</code> se o próximo pacote do servidor é um cancelamento.
     * @throws IOException se a leitura falhar.
     */
    boolean isCancelado() throws IOException {
        if (pendente == null && entrada.available() > 0) {
            pendente = ler();
        }
        return pendente != null && pendente.tipo == ProtocoloTransmissao.CANCELAMENTO;
    }

    /**
     * Fecha a conexão. Fechar de novo não tem efeito.
     *
     * @throws IOException se o fechamento falhar.
     */
    void fechar() throws IOException {
        socket.close();
    }

    /** Pacote recebido: tipo e conteúdo. */
    static final class Quadro {
        final int tipo;
        final byte[] dados;

        Quadro(final int tipo, final byte[] dados) {
            this.tipo = tipo;
            this.dados = dados;
        }
    }
}
