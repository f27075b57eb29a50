package serpro.receitanet;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import serpro.receitanet.envelope.ExcecaoEnvelope;
import serpro.receitanet.envelope.GeradorEnvelope;
import serpro.receitanet.util.ByteList;
import serpro.receitanet.util.Misc;

/**
 * Representa um arquivo original que contém uma declaração, e que pode receber uma assinatura digital.
 *
 */
public class FileDeclaration extends ArquivoTransmissao {

    /**
     * O arquivo original.
     */
    private File file;

    /**
     * O conteúdo do arquivo original, lido através do fluxo de validação.
     * <p/>
     * No caso de arquivos grandes o bastante que armazená-lo na memória seria impraticável, este campo não é preenchido.
     */
    private byte[] content;
    private long contentSize;
    private boolean tooLarge = false;

    /**
     * A janela de contexto.
     */
    private Window window;

    /**
     * A assinatura.
     */
    private Assinatura signature;

    /**
     * Byte array temporário para armazenar o envelope, evitando assim sua regeração a cada chamada.
     */
    private byte[] envelopeBytes;


    /**
     * As informações de progresso.
     */
    private ProgressMonitor monitor;

    private byte[] hash;
    private DeclarationHeader header;

    private MessageDigest digest;
    private byte[] digestCache;


    /**
     * Constrói um novo objeto a partir do arquivo especificado.
     *
     * @param arquivo o arquivo de onde são obtidos os dados.
     * @param janela a janela de contexto.
     * @param monitor o monitor de progresso.
     */
    public FileDeclaration(File arquivo, Window janela, ProgressMonitor monitor) {
        this.file = arquivo;
        this.window = janela;
        this.monitor = monitor;
        try {
            header = openHeader(arquivo);

            // Verifica se está na lista de
            // bloqueios do Receitanet
            if (this.isBloqueada()) {
                throw new DeclarationException("controle.erro.bloqueio_java");
            }

            // Verifica se o nome do arquivo condiz com o identificador
            if (arquivo.getName().length() < 8
                    || !arquivo.getName().substring(0, 8).equals(header.getIdentificadorSistema().substring(0, 8))) {
                throw new InvalidFileException("msg.erro.arquivo_invalido.nome_invalido");
            }
        } catch (FileNotFoundException e) {
            throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_inexistente");
        } catch (IOException e) {
            throw new DeclarationException("msg.erro.leitura_arquivo");
        } catch (UnsupportedDeclarationException e) {
            throw new InvalidFileException("msg.erro.arquivo_invalido.declaracao_nao_permitida", e);
        } catch (InvalidDeclarationException ex) {
            throw new InvalidFileException("msg.erro.arquivo_invalido.declaracao_nao_permitida");
        }

        // Verifica se a declaração é permitida
        if (!header.isPermitida()) {
            throw new InvalidFileException("msg.erro.arquivo_invalido.declaracao_nao_permitida");
        }
    }

    private static DeclarationHeader openHeader(File file) throws IOException {
        try {
            return new PrimaryHeader(file);
        } catch (InvalidFileException ife) {
            return new FallbackHeader(file);
        }
    }

    private byte[] readContent(InputStream in) throws IOException {
        final ByteList contentOut = new ByteList();
        int r;

        ProgressMonitor progresso = monitor;
        progresso.setMaximo(this.file.length());
        progresso.setTitle("Validação do arquivo");
        progresso.setMessage("Validando...");
        progresso.start();
        try {
            long size = 0L;
            while ((r = in.read()) != -1) {
                if (size < 1024L * 1024L * 10L) {
                    // Prevents heap overflow when huge files are read
                    // Implies content.length <= 10485760
                    contentOut.add((byte) r);
                }
                size++;
                // Atualiza o progresso a cada 1024 bytes lidos
                if (size % 1024L == 0L) {
                    progresso.setProgresso(size);
                    if (progresso.foiCancelado()) {
                        throw new CancelException("cancelamento.processamento");
                    }
                }
            }
            contentSize = size;
            if (size >= 1024L * 1024L * 10L) {
                // Very large files are not kept in memory.
                tooLarge = true;
            }
        } finally {
            progresso.stop();
        }

        if (tooLarge) return null;

        final byte[] content = contentOut.toArray();
        assert contentSize == content.length;
        return content;
    }

    /**
     * Lê o conteúdo do arquivo, armazenando-o em <code>content</code> e calculando-o o tamanho.
     */
    @Override
    public final void prepararEnvio() {
        HashingInputStream hashingInputStream = null;
        BufferedInputStream sourceInputStream = null;
        try {
            final String fileName = this.file.getName();
            final int uf = this.header.getCodigoUf();

            sourceInputStream = new BufferedInputStream(new FileInputStream(this.file));
            hashingInputStream = new HashingInputStream(sourceInputStream, fileName, uf);
            this.content = readContent(hashingInputStream);
            this.hash = hashingInputStream.getHash();
            this.digest = hashingInputStream.getDigest();
        } catch (CancelException ce) {
            throw ce;
        } catch (CorruptedFileException ex) {
            throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido", ex);
        } catch (IOException e) {
            throw new ConversorIOException(e).converter();
        } finally {
            if (hashingInputStream != null) {
                try {
                    hashingInputStream.close();
                } catch (IOException ex) {
                    ReceitanetLog.SINGLETON.registrarExcecao(Level.INFO, "Um arquivo não pôde ser fechado.", ex);
                }
            }
            if (sourceInputStream != null) {
                try {
                    sourceInputStream.close();
                } catch (IOException ex) {
                    ReceitanetLog.SINGLETON.registrarExcecao(Level.INFO, "Um arquivo não pôde ser fechado.", ex);
                }
            }
        }
    }

    @Override
    public final void aplicarConfiguracao(Assinador assinador) {

        // Só arquivos retificadores ainda não assinados podem receber assinaturas
        if (!this.isRetificador() || getVersaoLayout() > 0) {
            throw new ErroAssinatura("msg.erro.assinatura_impedida");
        }

        // O assinador é um gerador de assinaturas
        byte[] resultado = assinador.assinarDigest(getDadosValidador());

        // Cancelamento
        if (resultado == null) {
            throw new CancelException("cancelamento.assinatura");
        }

        // Gera a assinatura que fica dentro do objeto
        this.signature = new Assinatura(resultado);

        final int result = JOptionPane.showConfirmDialog(null, "Deseja gravar o arquivo envelopado em disco?", "DEBUG",
                JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {

            final JFileChooser jfc = new JFileChooser();
            if (jfc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                try {
                    final File destino = jfc.getSelectedFile();
                    final InputStream temp = abrirFluxo();
                    try {
                        final OutputStream os = new FileOutputStream(destino);
                        try {
                            int read = temp.read();
                            while(read != -1) {
                                os.write(read);
                                read = temp.read();
                            }
                        } finally {
                            os.close();
                        }
                    } finally {
                        temp.close();
                    }
                } catch (IOException ioe) {
                    ReceitanetLog.SINGLETON.registrarAvisoExcecao("Detectado um erro", ioe);
                }
            }
        }

    } // :~ aplicarConfiguracao

    private InputStream openContentStream() {
        if (tooLarge) {
            // The content is too large to be held in memory
            try {
                return new HashingInputStream(
                        new BufferedInputStream(new FileInputStream(file)),
                        file.getName(), header.getCodigoUf()
                );
            } catch (FileNotFoundException e) {
                throw new ErroLeitura("msg.erro.leitura_arquivo");
            }
        } else {
            // The content can be safely held in memory
            return new ByteArrayInputStream(content);
        }
    }

    /**
     * Devolve o hash do conteúdo do arquivo.
     * <p/>
     * O hash é calculado somente se ainda não estiver disponível.
     *
     * @return o hash do conteúdo do arquivo.
     */
    @Override
    public final byte[] getDadosValidador() {
        InputStream fluxo = null;
        // O hash é calculado apenas uma vez
        if (hash == null) {
            ProgressMonitor monitor = null;
            try {
                monitor = ProgressMonitor.create(this.window, "Processamento", contentSize);
                // Define a mensagem de operação
                monitor.setMessage("Processando arquivo");
                // Obtém o fluxo
                fluxo = openContentStream();
                // Calcula o hash
                hash = Misc.calcularHash("MD5", fluxo, monitor);
                // Cancelamento
                if (monitor.foiCancelado()) {
                    throw new CancelException("cancelamento.processamento");
                }
            } catch (IOException ioe) {
                throw new ErroLeitura("msg.erro.leitura_arquivo");
            } catch (NoSuchAlgorithmException nsaex) {
                throw new ErroLeitura("erro.imp.falta_algoritmo.md5");
            } finally {
                // Interrompe o monitor
                if (monitor != null) {
                    monitor.stop();
                }
                // Fecha o fluxo
                if (fluxo != null) {
                    try {
                        fluxo.close();
                    } catch (IOException ieex) {
                        ReceitanetLog.SINGLETON.registrarExcecao(Level.INFO, "Um arquivo não pôde ser fechado.", ieex);
                    }
                }
            }
        }

        // Devolve o hash
        return hash;
    } // :~ getDadosValidador

    /**
     * Indica se o arquivo está compactado.
     *
     * @return <b>true</b> se estiver compactado.
     */
    @Override
    public final boolean isCompactado() {
        if (getVersaoLayout() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Obtém o array com as assinaturas contidas dentro do arquivo.
     *
     * @return o array com as assinaturas contidas dentro do arquivo.
     */
    @Override
    public final Assinatura[] getSecoes() {
        if (!isCompactado()) {
            return new Assinatura[0];
        }
        return new Assinatura[]{signature};
    } // :~ getSecoes


    /**
     * Obtém a versão do layout do arquivo, dependendo da quantidade de
     * assinaturas. Até o momento, o número máximo de assinaturas é 1,
     * de modo que a toda versão maior que zero corresponderá um layout 1.
     *
     * @return a versão do layout do arquivo.
     */
    @Override
    public final int getVersaoLayout() {
        if (signature == null) {
            return 0;
        } else {
            return 1;
        }
    } // :~ getVersaoLayout

    /**
     * Obtém o tamanho do conteúdo lido do arquivo.
     *
     * @return o tamanho do conteúdo lido do arquivo.
     */
    @Override
    public final long getTamanhoComprimido() {
        return contentSize;
    }

    /**
     * Obtém o tamanho do arquivo lógico. Esse tamanho é maior ou igual ao tamanho do arquivo original, já que soma
     * o tamanho do envelope quando houver assinatura.
     *
     * @return o tamanho do arquivo logicamente.
     */
    @Override
    public final long getTamanho() {
        if (isCompactado()) {
            return contentSize + montarEnvelope().length;
        } else {
            return contentSize;
        }
    } // :~ getTamanho

    /**
     * Obtém o tamanho original da declaração.
     *
     * @return o tamanho original da declaração.
     */
    @Override
    public final long getTamanhoOriginal() {
        return header.getTamanhoOriginal();
    } // :~ getTamanhoOriginal

    /**
     * Obtém o exercício/período de apuração do arquivo.
     *
     * @return o exercício/período de apuração do arquivo.
     */
    @Override
    public final String getExercicioPA() {
        return header.getExercicioPA();
    } // :~ getExercicioPA

    /**
     * Indica se o arquivo é de retificação.
     *
     * @return <b>true</b> para arquivos de retificação.
     */
    @Override
    public final boolean isRetificador() {
        return header.isRetificador();
    } // :~ isRetificador

    /**
     * Obtém o arquivo original.
     *
     * @return o arquivo original.
     */
    @Override
    public final File getArquivo() {
        return file;
    } // :~ getArquivo

    /**
     * Abre um fluxo de entrada para obter o conteúdo do arquivo seguido dos bytes do envelope, quando houver assinatura.
     *
     * @return o fluxo de entrada.
     */
    @Override
    public final InputStream abrirFluxo() {
        final InputStream content = openContentStream();
        if (getVersaoLayout() == 0) {
            // Sem assinatura, devolve apenas o conteúdo.
            return content;
        }
        // Monta o objeto para combinar os 2 fluxos
        final Vector streams = new Vector(2);
        // Adiciona o fluxo do conteúdo
        streams.add(content);
        // Adiciona o fluxo dos bytes do envelope
        streams.add(new ByteArrayInputStream(montarEnvelope()));
        // Devolve o fluxo que combina os demais
        return new SequenceInputStream(streams.elements());
    } // :~ abrirFluxo

    private byte[] montarEnvelope() {
        assert isCompactado();
        if (envelopeBytes == null) {
            // Preenche os dados do envelope
            GeradorEnvelope geradorEnvelope = new GeradorEnvelope();
            geradorEnvelope.setDesenvolvimento(isVersaoDesenvolvimento());
            geradorEnvelope.setCertificavel(isRetificador());
            geradorEnvelope.setRetificadora(getQuantidadeAssinaturas());
            geradorEnvelope.setSistema(getNI());
            geradorEnvelope.setExercicioPGD(getExercicioPA());
            geradorEnvelope.setExercicioArquivo(getExercicioArquivo());
            geradorEnvelope.setCodigoTipoArquivo(getIdArquivo());
            geradorEnvelope.setVersaoPGD(getVersaoPA());
            geradorEnvelope.setCompetencia(getAnoCompetencia(), getPeriodoCompetencia());
            geradorEnvelope.setUF(getVersaoPATexto());
            geradorEnvelope.setHashArquivo(getDadosValidador());
            geradorEnvelope.setNome(getNome());
            geradorEnvelope.setNI(this.getIdentificadorSistema(), this.getTipoNI().getCodigo());
            geradorEnvelope.setAreaReservada(getHashArquivo());
            if (isCompactado()) {
                // Há no máximo uma assinatura
                assert getVersaoLayout() == 1;
                geradorEnvelope.setTamanhoAssinado(getTamanhoSemAssinatura());
                geradorEnvelope.addAssinatura(signature.getConteudo());
            }
            geradorEnvelope.setComentarioAssinatura("Assinado pelo Receitanet");
            geradorEnvelope.setControleRFB(getTamanhoOriginal());

            // Gera o envelope
            try {
                envelopeBytes = geradorEnvelope.gerarEnvelope();
            } catch (ExcecaoEnvelope ex) {
                throw new ErroLeitura("msg.erro.envelope.geracao");
            }
        }

        // Devolve o array de bytes do envelope
        return envelopeBytes;
    }

    /**
     * Obtém o nome do responsável do arquivo.
     *
     * @return o nome.
     */
    @Override
    public final String getNome() {
        return header.getNome();
    } // :~ getNome

    /**
     * Obtém o número de identificação do responsável pelo arquivo.
     *
     * @return o NI
     */
    @Override
    public final String getNI() {
        return header.getNI();
    } // :~ getNI

    /**
     * Obtém o UF do responsável pelo arquivo.
     *
     * @return se o NI for de um representante do exterior, obtém o UF, caso contrário retorna <b>null</b>.
     */
    @Override
    public final String getUF() {
        if (getNI().startsWith("DNF")) {
            return getNI();
        } else {
            return null;
        }
    } // :~ getUF

    @Override
    public final TipoNI getTipoNI() {
        return header.getTipoNI();
    } // :~ getTipoNI

    /**
     * Obtém o código do sistema.
     *
     * @return o código do sistema.
     */
    @Override
    public final String getIdentificadorSistema() {
        return header.getIdentificadorSistema();
    } // :~ getIdentificadorSistema

    /**
     * Devolve o digest calculado durante a leitura do arquivo. Quando houver assinatura, o digest inclui o envelope.
     */
    @Override
    public final byte[] getHashMd5() {
        if (digestCache != null) return digestCache.clone();
        if (digest == null) return super.getHashMd5();

        if (getVersaoLayout() != 0) {
            digest.update(montarEnvelope());
        }
        digestCache = digest.digest();
        return digestCache.clone();
    }


    @Override
    public final boolean isVersaoDesenvolvimento() {
        return header.isVersaoDesenvolvimento();
    }

    @Override
    public final Integer getIdArquivo() {
        return header.getIdArquivo();
    }

    @Override
    public final Integer getPeriodoCompetencia() {
        return header.getPeriodoCompetencia();
    }

    @Override
    public final Integer getAnoCompetencia() {
        return header.getAnoCompetencia();
    }

    @Override
    public final String getCriticaPendencia() {
        return null;
    }

    @Override
    public final byte[] getHashArquivo() {
        return header.getHashArquivo();
    }

    @Override
    public final byte[] getDadosValidadorChave() {
        return null;
    }

    @Override
    public final int getQuantidadeAssinaturas() {
        return header.getQuantidadeAssinaturas();
    }

    @Override
    public final Long getTamanhoSemAssinatura() {
        return new Long(contentSize);
    }

    @Override
    public final String getVersaoPATexto() {
        return header.getVersaoPATexto();
    }

    @Override
    public final Integer getVersaoPA() {
        return header.getVersaoPA();
    }

    @Override
    public final Window getJanela() {
        return window;
    }

    @Override
    public final void descartarDados() {
        getHashMd5();
        getDadosValidador();
    }

    @Override
    public final byte[] getChaveValidador() {
        return null;
    }

    @Override
    public final String getControleRFB() {
        return null;
    }

    @Override
    public final String getExercicioArquivo() {
        return header.getExercicioArquivo();
    }

    /**
     * Obtém o Map dos campos XML relevantes do arquivo.
     *
     * @return sempre um Map sem nenhum campo.
     */
    @Override
    public final Map getMapaCampos() {
        return new HashMap();
    }
}
