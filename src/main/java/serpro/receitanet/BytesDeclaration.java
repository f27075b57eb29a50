package serpro.receitanet;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import serpro.receitanet.util.ByteList;

/**
 * Representa uma matriz de bytes que contém uma declaração.
 *
 */
public final class BytesDeclaration extends ArquivoTransmissao {

    /**
     * A matriz de bytes.
     */
    private byte[] rawBytes;


    /**
     * O conteúdo do byte array, lido através do fluxo de validação.
     */
    private byte[] content;

    private ParsedDocument document;
    private DeclarationHeader header;

    private byte[] hash;
    private byte[] transmitted;

    /**
     * Constrói um novo objeto a partir do byte array especificado.
     *
     * @param bytes a matriz de bytes.
     */
    public BytesDeclaration(byte[] bytes) {
        this.rawBytes = bytes;
        try {
            ByteArrayInputStream inputStream = null;
            try {
                inputStream = new ByteArrayInputStream(rawBytes);
                document = new ParsedDocument(inputStream);
            } finally {
                if (inputStream != null) inputStream.close();
            }

            header = PrimaryHeader.fromDocument(document);
            if (header == null)
                header = FallbackHeader.fromDocument(document);

            if (header == null)
                throw new DeclarationException("msg.erro.arquivo_invalido.arquivo_corrompido");

            // Verifica se está na lista de
            // bloqueios do Receitanet
            if (this.isBloqueada()) {
                throw new DeclarationException("controle.erro.bloqueio_java");
            }
        } catch (IOException ioe) {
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

    /**
     * Lê os bytes do array original do objeto, armazenando o conteúdo em <code>content</code> e calculando-o o tamanho.
     */
    @Override
    protected final void prepararEnvio() {
        HashingInputStream hashingInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            final int uf = this.header.getCodigoUf();

            byteArrayInputStream = new ByteArrayInputStream(rawBytes);
            hashingInputStream = new HashingInputStream(byteArrayInputStream, uf);
            this.content = readBytes(hashingInputStream);
            this.hash = hashingInputStream.getHash();
            this.transmitted = hashingInputStream.getDigest().digest();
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
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (IOException ex) {
                    ReceitanetLog.SINGLETON.registrarExcecao(Level.INFO, "Um arquivo não pôde ser fechado.", ex);
                }
            }
        }
    }

    private byte[] readBytes(InputStream in) throws IOException {
        final ByteList contentOut = new ByteList(rawBytes.length);
        int r;

        while ((r = in.read()) != -1) {
            contentOut.add((byte) r);
        }

        return contentOut.toArray();
    }

    /**
     * Indica se o byte array está compactado.
     *
     * @return <b>true</b> se estiver compactado.
     */
    @Override
    public final boolean isCompactado() {
        // São as assinaturas que definem o nível do layout.
        return false;
    }

    /**
     * Obtém o array com as assinaturas contidas no byte array.
     *
     * @return um array de assinaturas vazio.
     */
    @Override
    public final Assinatura[] getSecoes() {
        // Não há assinaturas
        return new Assinatura[0];
    } // :~ getSecoes


    /**
     * Obtém a versão do layout do arquivo.
     *
     * @return sempre zero.
     */
    @Override
    public final int getVersaoLayout() {
        return 0;
    } // :~ getVersaoLayout

    /**
     * Abre um fluxo de entrada para obter o conteúdo do byte array.
     *
     * @return o fluxo de entrada.
     */
    @Override
    public final InputStream abrirFluxo() {
        return new ByteArrayInputStream(content);
    } // :~ abrirFluxo

    /**
     * Devolve o hash do conteúdo do byte array.
     *
     * @return o hash do conteúdo do byte array.
     */
    @Override
    public final byte[] getDadosValidador() {
        return hash;
    } // :~ getDadosValidador

    /**
     * Devolve o digest calculado durante a leitura do byte array.
     */
    @Override
    public final byte[] getHashMd5() {
        if (transmitted != null) return transmitted;
        throw new IllegalStateException("É preciso validar o arquivo antes de obter os dados de transmissão.");
    }
    
    /**
     * Faz nada.
     *
     */
    @Override
    public final void descartarDados() {
    }

    /**
     * Obtém o tamanho do conteúdo do byte array, que é o mesmo se fosse calculado o seu tamanho comprimido ou não-comprimido, já que não
     * há uma codificação definida para ele.
     *
     * @return o tamanho do byte array.
     */
    @Override
    public final long getTamanho() {
        return content.length;
    } // :~ getTamanho

    @Override
    public final long getTamanhoComprimido() {
        return content.length;
    }

    @Override
    public final Long getTamanhoSemAssinatura() {
        return (long) content.length;
    }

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
     * Retorna sempre null.
     *
     * @return sempre null.
     */
    @Override
    public final File getArquivo() {
        return null;
    } // :~ getArquivo

    /**
     * Retorna sempre <b>false</b>.
     *
     * @return sempre <b>false</b>.
     */
    @Override
    public final boolean isRetificador() {
        return false;
    } // :~ isRetificador

    /**
     * Obtém o nome do responsável do byte array.
     *
     * @return o nome.
     */
    @Override
    public final String getNome() {
        return header.getNome();
    } // :~ getNome

    /**
     * Obtém o número de identificação do responsável pelo byte array.
     *
     * @return o NI
     */
    @Override
    public final String getNI() {
        return header.getNI();
    } // :~ getNI

    /**
     * Obtém o UF do responsável pelo byte array.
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
    }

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
     * Faz nada.
     *
     * @param assinador o assinador.
     */
    @Override
    public final void aplicarConfiguracao(Assinador assinador) {
        // Não pode ser assinado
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
    public final Map getMapaCampos() {
       return new HashMap();
    }

    @Override
    public final byte[] getHashArquivo() {
        return header.getHashArquivo();
    }

    @Override
    public final String getExercicioPA() {
        return header.getExercicioPA();
    }

    @Override
    public final String getExercicioArquivo() {
        return header.getExercicioArquivo();
    }

    @Override
    public final int getQuantidadeAssinaturas() {
       return header.getQuantidadeAssinaturas();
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
        return null;
    }

    @Override
    public final byte[] getChaveValidador() {
        return null;
    }

    @Override
    public final byte[] getDadosValidadorChave() {
        return null;
    }
    
    @Override
    public final String getControleRFB() {
        return null;
    }

}
