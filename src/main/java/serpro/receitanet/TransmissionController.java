package serpro.receitanet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Classe responsável pela transmissão de arquivos ao servidor Receitanet. As demais classes usadas
 * nesta transmissão precisam ser invocadas sempre via {@link TransmissionController}.
 * </p>
 */
public final class TransmissionController {

    private ConfiguracaoEnvio config;
    private Conexao connection;
    private List results;
    private List files;
    private ProtocoloTransmissao state;

    /**
     * Read only when each file's EnvioCabecalho is built, so a cancel() call affects only the
     * headers built after it.
     */
    private boolean cancelRequested = false;

    /**
     * Servidor para o qual o arquivo deve ser transmitido.
     */
    private String environment;

    /**
     * Porta TCP/IP para a qual o arquivo deve ser transmitido.
     */
    private int port;

    /**
     * Construtor para os casos de transmissão de um único arquivo. Internamente, esta classe faz uso
     * da de {@link List} para gerenciar os arquivos.
     *
     * @param arquivo
     *            Arquivo que será transmitido.
     * @param configuracao
     *            Configuração do servico de envio do arquivo.
     */
    public TransmissionController(final ArquivoTransmissao arquivo,
                                  final ConfiguracaoEnvio configuracao) {
        super();
        Certificados.requerNaoNulo(arquivo, "Arquivo não informado");
        Certificados.requerNaoNulo(configuracao, "Configuração não informada");

        // The single file is held in an immutable list, so both constructors can share the same
        // iteration code.
        this.files = Collections.singletonList(arquivo);
        this.results = new ArrayList();
        config = configuracao;
    }

    /**
     * Construtor para os casos de transmissão em lote (vários arquivos). Neste caso, o parâmetro
     * deve ser uma instância de {@link List}, cujos elementos sejam sempre do tipo
     * {@link ArquivoTransmissao}.
     *
     * @param arquivos
     *            Um objeto {@link List} de elementos do tipo {@link ArquivoTransmissao}.
     * @param configuracao
     *            Configuração do servico de envio do arquivo.
     */
    public TransmissionController(final List arquivos, final ConfiguracaoEnvio configuracao) {
        super();

        Certificados.requerNaoNulo(arquivos, "Lista de arquivos não informada");
        Certificados.requerNaoNulo(configuracao, "Configuração não informada");

        // The list is kept as given. An element that is not an ArquivoTransmissao fails its cast
        // inside transmit and is reported as ErroEnvio.
        this.files = arquivos;
        this.results = new ArrayList();
        config = configuracao;
    }

    /**
     * Método chamado para transmitir o arquivo (ou arquivos).
     */
    public void transmit() {
        // Declared outside the loop so the finally block can finish the monitor of the last file
        // processed.
        ProgressMonitor status = null;
        // Starts at -1 and is incremented at the top of the loop, so it is the zero-based index of
        // the file being sent; error reports carry it.
        int fileCurrent = -1;
        // After the first receipt packet arrives, fileCurrent is reset to 0 and counts receipts
        // instead of sent files.
        boolean receivingReceipts = false;
        try {

            // transmite cada arquivo da lista
            for (Iterator i = files.iterator(); i.hasNext();) {
                fileCurrent++;

                ArquivoTransmissao arquivo = (ArquivoTransmissao) i.next();
                /*
                 * cria o diálogo de progresso e inicia-se o thread para monitoramento e atualização do
                 * progresso da transmissão.
                 */
                ProgressView view = FileProgressDialog.create(arquivo.getJanela());
                // The "n/total" index is shown only in batches and only on a real
                // FileProgressDialog, not on the null view.
                if (files.size() > 1) {
                    if (view instanceof FileProgressDialog) {
                        ((FileProgressDialog) view).setFileIndex((fileCurrent + 1), files.size());
                    }
                }
                // A new monitor thread is created for each file; the previous file's monitor was
                // finished when its RespostaFim arrived.
                status = ProgressMonitor.create(arquivo.getJanela(), view);
                status.start();

                arquivo.descartarDados();
                String url = arquivo.getEnderecoServidor();
                int porta = arquivo.getPortaServidor();
                /* abre a conexão. */
                if (connection == null) {
                    try {
                        // A missing server address fails before any connection attempt.
                        if (url == null) {
                            throw new ErroTransmissao("transmissao.erro.ambiente_inexistente",
                                                      new String[] { Mensagens.obterTexto("build.nome") }, null);
                        }
                        connection = Conexao.abrir(url, porta, config);
                    } catch (IOException e) {
                        throw new ErroConexao("transmissao.erro.conexao", e);
                    }
                }

                environment = connection.getAmbiente();
                port = connection.getPorta();
                // A single protocol state is shared by every file sent on this connection.
                if (this.state == null) {
                    state = new ProtocoloTransmissao(connection);
                }

                checkCancelled(status);
                view.startTransfer();

                // Files still to send after this one: with 3 files, the first file gives 2 and the
                // last gives 0.
                int remaining = files.size() - fileCurrent - 1;

                /* envia o cabeçalho e a assinatura */
                EnvioCabecalho send =
                    new EnvioCabecalho(config, connection, environment, port, arquivo, cancelRequested,
                                        remaining);

                send.executar();
                // The header is sent first, then the signature, and both are skipped when building
                // the header reported an error.
                if (!send.isErro()) {
                    sendBytes(send.getBytesEnvio());
                    sendBytes(send.getBytesAssinatura());
                }

                /* se compactado, envia um digest por seção. */
                if (arquivo.isCompactado()) {
                    Assinatura[] secoes = arquivo.getSecoes();
                    for (int j = 0; j < secoes.length; j++) {
                        new EnvioDigest(connection, secoes[j]).executar();
                    }
                }

                boolean completed = false;
                boolean retomada = false;
                int qtdePacotesRestantes = 0;
                int totalRecibos = 0;

                // Reads server responses until RespostaFim ends this file, or a return or
                // exception ends the whole transmission.
                do {
                    /* lê as respostas do servidor até o fim da transmissão do arquivo. */
                    // ========== Controle de cancelamento. ==========
                    checkCancelled(status);
                    view.waitForResponse();

                    /* obtém a próxima resposta do servidor */
                    Resposta response = state.proximaResposta();
                    /* apresenta resultado JPB */
                    view.startTransfer();

                    checkCancelled(status); // verifica o cancelamento 2
                    // se houve falha e foi solicitada retomada:
                    if (response instanceof RespostaRetomada) {
                        // The flag records whether the last resume was stopped by the server; a
                        // RespostaFim after that fails instead of completing.
                        retomada = false;
                        boolean result = resume(arquivo, response, status);
                        if (!result) {
                            retomada = true;
                        }
                    } else if (response instanceof RespostaErro) {
                        RespostaErro resposta = (RespostaErro) response;
                        // The result is recorded before the fatal check, so getResults includes it
                        // even when an exception is thrown.
                        results.add(resposta.getResultado());

                        resposta.aplicarArquivo(arquivo);
                        // A fatal error throws; any other error ends the transmission of all files
                        // normally, and the finally block closes the connection.
                        if (resposta.isFatal()) {
                            throw new ErroProtocolo(resposta.getResultado()).marcarFatal()
                                .comMensagem(
                                             "O código de erro informado pelo servidor do Receitanet é "
                                                 + resposta.getMensagem() + ".");
                        }
                        // um erro encerra a transmissão de todos os arquivos
                        return;
                    } else if (response instanceof RespostaFim) {
                        // serviço terminou. Sair do mecanismo de loop.

                        if (status != null) {
                            // Hides this file's dialog before the next file opens its own; the
                            // finally block finishes the same monitor again.
                            status.finish();
                        }

                        completed = true;
                        if (retomada) {
                            throw new ErroTransmissao("controle.erro.transmissao");
                        }
                        break;
                    } else if (response instanceof RespostaCancelamento) {
                        // A server cancellation ends the transmission without an exception.
                        return;
                    } else if (response instanceof RespostaPacote) {
                        // declarações resultaram em recibo de volta.
                        if (!receivingReceipts) {
                            // Receipts are matched to files from the first file onward, whichever
                            // file's loop receives them: in a batch of 3, the packets go to files
                            // 0, 1 and 2.
                            fileCurrent = 0;
                            receivingReceipts = true;
                        }

                        // More receipt packets than files makes get() throw, and the failure is
                        // reported as ErroEnvio.
                        ArquivoTransmissao arquivoRecibo = (ArquivoTransmissao) files.get(fileCurrent++);

                        RespostaPacote resposta = (RespostaPacote) response;
                        if (resposta.temRecibo()) {
                            results.add(resposta.getRecibo());
                        } else {
                            // A null entry keeps results aligned with files when a packet carries
                            // no receipt.
                            results.add(null);
                        }

                        // resposta contendo o recibo de confirmação.
                        resposta.registrarRecibo(arquivoRecibo);
                        qtdePacotesRestantes = resposta.getPacotesRestantes();

                        // não há mais recibos a receber: encerra a transmissão
                        if (qtdePacotesRestantes <= 0) {
                            return;
                        }

                        // Atualiza o ProgressDialog, para que ele mostre o número correto de recibos recebidos
                        if (totalRecibos == 0) {
                            totalRecibos = qtdePacotesRestantes + 1;
                            status.setMaximo(totalRecibos);
                        }
                        int recebidos = totalRecibos - qtdePacotesRestantes;

                        view.showReceiptProgress(recebidos + 1, totalRecibos);

                        status.setProgresso(recebidos);
                    }
                } while (!completed);

            }
        } catch (IOException e) {
            // Each wrapper carries fileCurrent, which indexes receipts instead of files once
            // receipt packets have started.
            throw new ErroTransmissao("controle.erro.transmissao", e, fileCurrent);
        } catch (ErroPacote e) {
            Logger.getLogger("serpro.receitanet")
                .severe("Erro no protocolo, pacote inválido recebido." + e.getMessage());
            throw new ErroTransmissao("controle.erro.transmissao", e, fileCurrent);
        } catch (NoClassDefFoundError ncdfe) {
            // se cair no catch, é porque ocorreu um erro catastrófico no momento
            // de carregar uma classe do programa.
            ReceitanetLog.SINGLETON.registrarExcecao(Level.SEVERE, "Protocolo.comunicar()", ncdfe);
            // NoClassDefFoundError is an Error, so the catch (Exception) below would not catch it.
            throw new ErroLeitura("controle.erro.integridade");
        } catch (CorruptedFileException e) {
            // This catch must stay above catch (Exception), or CorruptedFileException would be
            // wrapped there and lose its own type.
            e.setIndiceArquivo(fileCurrent);
            throw e;
        } catch (Exception e) {
            throw new ErroEnvio(e, fileCurrent);
        } finally {
            // Runs on every exit. A failure while closing is only logged, so it never replaces the
            // exception already being thrown.
            try {
                if (status != null) {
                    status.finish();
                }
                if (connection != null) {
                    connection.fechar();
                    // A later transmit opens a new connection with a new protocol state.
                    connection = null;
                    state = null;
                }
            } catch (IOException ignore) {
                Logger.getLogger("serpro.receitanet").info("Erro ao fechar conexão:" +
                                                           ignore.getMessage());
                ReceitanetLog.SINGLETON.registrarAvisoExcecao("Detectado um erro", ignore);
            }
        }
    }

    /**
     * Throws instead of returning a flag, so every cancellation leaves transmit through its catch
     * and finally blocks.
     */
    private static void checkCancelled(ProgressMonitor status) {
        if (status.foiCancelado()) {
            throw new CancelException("cancelamento.transmissao");
        }
    }

    /**
     * <p>
     * Retorna uma {@link List} com os resultados da transmissão. Esta lista é usada para a
     * apresentação dos recibos recebidos do servidor.
     * </p>
     *
     * @return {@link List} com os resultados da transmissão.
     */
    public List getResults() {
        // The live list is returned, and later transmissions by this controller add to it.
        return results;
    }

    /**
     * Executa a ação de retomada da transferência interrompida
     *
     * @param file
     *            Arquivo que está sendo transferido
     * @param resposta
     *            {@link Resposta} para a requisição de transmissão
     * @param controle
     *            { @link ControleProgresso Monitor de progresso}
     * @return Indicador do resultado da operação
     */
    private boolean resume(ArquivoTransmissao file, Resposta resposta, ProgressMonitor controle) {
        // The maximum is the whole file, so progress counts from the absolute position: resuming
        // at half of the file starts the bar at 50%.
        controle.setMaximo(file.getTamanho());
        RespostaRetomada retomada = (RespostaRetomada) resposta;
        InputStream dados = file.abrirFluxo();
        try {
            return sendStream(controle, dados, retomada.getPosicao());
        } finally {
            try {
                dados.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Envia um fluxo de bytes ao servidor Receitanet
     *
     * @param controle
     *            { @link ControleProgresso Monitor de progresso}
     * @param dados
     *            {@link InputStream Stream de dados } para transmissão
     * @param inicio
     *            Offset para transferência
     * @return Indicador de envio concluido
     */
    private boolean sendStream(ProgressMonitor controle, InputStream dados, long inicio) {
        try {
            // A short skip is treated as fatal rather than retried; a resume position of 4096 in a
            // 1000-byte file fails here.
            if (inicio != dados.skip(inicio)) {
                throw new ErroLeitura("erro.fatal.retomada");
            }
            // posiciona em retomada e avisa JPB

            byte[] leitura = new byte[32768];
            long posicao = inicio;
            try {
                EnvioDados sender = new EnvioDados(connection);
                int bytesLidos;
                while ((bytesLidos = dados.read(leitura)) != -1) {
                    // Reported before each chunk is sent, so the bar shows the bytes already sent
                    // and never counts the final chunk.
                    controle.setProgresso(posicao);
                    byte[] buffer;
                    if (bytesLidos == leitura.length) {
                        buffer = leitura;
                    } else {
                        buffer = new byte[bytesLidos];
                        System.arraycopy(leitura, 0, buffer, 0, bytesLidos);
                    }
                    sender.enviar(buffer);
                    posicao += buffer.length;
                    // The connection is closed before the exception is thrown, so nothing more is
                    // sent for this transmission.
                    if (controle.foiCancelado()) {
                        connection.fechar();
                        throw new CancelException("cancelamento.transmissao");
                    }
                    // The server stopped the transfer; returning false makes transmit mark the
                    // resume as failed.
                    if (connection.isCancelado()) {
                        Logger.getLogger("serpro.receitanet").info("Servidor cancelou envio");
                        return false;
                    }
                }
                return true;
            } finally {
                dados.close();
            }
        } catch (Throwable e) {
            // Rethrows the original Throwable unchanged, including checked exceptions; the return
            // below is never reached.
            relancar(e);
        }
        /*
         * nunca alcançado, para satisfazer compilador...
         */
        return false;
    }

    /**
     * Envia os bytes especificados ao servidor Receitanet.
     *
     * @param bytes
     *            Bytes para envio
     */
    private void sendBytes(byte[] bytes) {
        // The header and signature are sent whole from offset 0, with no progress display or user
        // cancellation.
        sendStream(NullProgressMonitor.getInstance(), new ByteArrayInputStream(bytes), 0);
    }

    /**
     * Cancela a operação de transmissão em curso
     */
    public void cancel() {
        // Only headers built after this call see the request.
        cancelRequested = true;
    }

    /**
     * The unchecked cast is erased, so any Throwable, checked or not, is thrown as it is without
     * being declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException relancar(Throwable e) throws T {
        throw (T) e;
    }

}
