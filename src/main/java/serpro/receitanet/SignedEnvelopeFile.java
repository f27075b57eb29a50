/*
 * Wraps a transmission file whose content is paired with an envelope of metadata and signatures,
 * either imported from the end of the file or generated from a parameter map. Both constructors
 * leave an Envelope in the envelope field, and most getters answer from it. aplicarConfiguracao
 * signs the content before the envelope and sets signedNow, after which abrirFluxo and getTamanho
 * describe that content prefix followed by envelope bytes rebuilt by obterBytesEnvelope.
 * prepararEnvio checks the content's MD5 against the envelope and then verifies each signature.
 * abrirFluxo and getTamanho make the same layout choice, so the reported size matches the streamed
 * bytes.
 */
package serpro.receitanet;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import jsignnet.aplicacao.Hash;
import jsignnet.erro.ErroAoLerAssinatura;

import serpro.receitanet.envelope.Envelope;
import serpro.receitanet.envelope.ExcecaoEnvelope;
import serpro.receitanet.envelope.GeradorEnvelope;
import serpro.receitanet.util.Misc;
import serpro.receitanet.util.PrefixInputStream;

public class SignedEnvelopeFile extends ArquivoTransmissao {

	/**
	 * Set only by aplicarConfiguracao after a successful signing; once true, abrirFluxo,
	 * getTamanho and getTamanhoSemAssinatura switch to the signed-now layout.
	 */
	private boolean signedNow;

	/**
	 * True when the envelope was imported from the file itself; false when it was generated from
	 * the parameter map and the file holds only content.
	 */
	private boolean envelopeInFile;

	/**
	 * Stays null until loadSignatures or aplicarConfiguracao fills it; its length is the signature
	 * count that getVersaoLayout reports.
	 */
	private Assinatura[] signatures = null;

	/**
	 * Cache for obterBytesEnvelope, null until its first call.
	 */
	private byte[] envelopeBytes;

	private Envelope envelope;

	private Window window;

	private File file;

	/**
	 * Prefix length recorded at signing time; read only while signedNow is true.
	 */
	private Long signedSize = new Long(0);

	/**
	 * Parameters are validated before loadFromMap casts them. The existence check runs only after
	 * loadFromMap, so when signatures are requested a missing file is reported from loadSignatures
	 * instead.
	 */
	public SignedEnvelopeFile(Map parametros) {

		envelopeInFile = false;

		ReceitanetLog.SINGLETON.registrarArgumentos(Level.FINEST, "{0}:{1}", new Object[] { getClass().getName(), parametros }); //$NON-NLS-1$
		validarParametros(parametros, Receitanet.MAPA_VALIDACAO_TIPOS);

		loadFromMap(parametros);
		if (!file.exists()
				|| !file.isFile())
		{
			throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_inexistente"); //$NON-NLS-1$
		}
	}

	/**
	 * A false result from importar means corrupt content, while IO and envelope format errors both
	 * become the same read error.
	 */
	public SignedEnvelopeFile(File arquivo, Window window) {
		envelopeInFile = true;
		this.window = window;
		this.file = arquivo;

		final Envelope envelope = new Envelope();
		try {
			if (!envelope.importar(arquivo))
			{
				throw new InvalidFileException("msg.erro.arquivo_invalido.arquivo_corrompido"); //$NON-NLS-1$
			}
		} catch (IOException e) {
			throw new DeclarationException("msg.erro.leitura_arquivo"); //$NON-NLS-1$
		} catch (ExcecaoEnvelope e) {
			throw new DeclarationException("msg.erro.leitura_arquivo"); //$NON-NLS-1$
		}

		this.envelope = envelope;
	}

	@Override
	public final String getTituloNI() {
		// Prefers the envelope's label name and falls back to the superclass title when the
		// envelope has none.
		if (this.envelope.getRotuloNome() != null)
		{
			return this.envelope.getRotuloNome();
		}
		return super.getTituloNI();
	}

	/**
	 * Feeds map values into a GeradorEnvelope and then imports the generated bytes, so the result
	 * is parsed the same way as an envelope read from a file. Values are cast directly, so an
	 * entry of the wrong type raises ClassCastException.
	 */
	private void loadFromMap(Map mapaDados) {
		file = (File) mapaDados.get("arquivo"); //$NON-NLS-1$
		window = (Window) mapaDados.get("janela"); //$NON-NLS-1$
		GeradorEnvelope geradorEnvelope = new GeradorEnvelope();
		geradorEnvelope.setCompetencia(
				(Integer) mapaDados
						.get("anoCompetencia"), //$NON-NLS-1$
				(Integer) mapaDados
						.get("periodoCompetencia")); //$NON-NLS-1$
		geradorEnvelope.setPendenciaUpload((String) mapaDados
				.get("criticaPendenciaUpload")); //$NON-NLS-1$
		geradorEnvelope.setAreaReservada((byte[]) mapaDados
				.get("dadosValidador")); //$NON-NLS-1$
		geradorEnvelope
				.setExercicioPGD((String) mapaDados
						.get("exercicioPA")); //$NON-NLS-1$
		geradorEnvelope.setExercicioArquivo((String) mapaDados
				.get("exercicioArquivo")); //$NON-NLS-1$
		geradorEnvelope.setHashArquivo((byte[]) mapaDados
				.get("hashArquivo")); //$NON-NLS-1$
		geradorEnvelope.setCodigoTipoArquivo((Integer) mapaDados
				.get("idArquivo")); //$NON-NLS-1$
		geradorEnvelope.setSistema((String) mapaDados
				.get("identificadorSistema")); //$NON-NLS-1$
		geradorEnvelope.setNI(
				(String) mapaDados.get("NI"), //$NON-NLS-1$
				(String) mapaDados
						.get("tipoNI")); //$NON-NLS-1$
		geradorEnvelope.setNome((String) mapaDados
				.get("nome")); //$NON-NLS-1$
		String controleRFB = (String) mapaDados
				.get("controleRFB"); //$NON-NLS-1$
		long controleRFBParsed;
		// A null or non-numeric controleRFB makes Long.parseLong throw NumberFormatException,
		// reported as an envelope error; a parsed value must also pass Misc.eValidoControleRFB.
		try {
			controleRFBParsed = Long.parseLong(controleRFB);
		} catch (NumberFormatException nfe) {
			throw new EnvelopeBusinessException(
					"msg.erro.envelope"); //$NON-NLS-1$
		}
		if (!Misc.eValidoControleRFB(controleRFBParsed)) {
			throw new EnvelopeBusinessException(
					"msg.erro.envelope"); //$NON-NLS-1$
		}
		geradorEnvelope.setControleRFB(controleRFBParsed);
		geradorEnvelope
				.setRetificadora((Integer) mapaDados
						.get("retificador")); //$NON-NLS-1$
		// The count is unboxed, so a missing quantidadeAssinaturas entry throws
		// NullPointerException; with zero or less no signatures are read and the field stays null.
		int quantidadeAssinaturas = ((Integer) mapaDados
				.get("quantidadeAssinaturas")).intValue(); //$NON-NLS-1$
		if (quantidadeAssinaturas > 0) {
			loadSignatures(quantidadeAssinaturas, mapaDados);
			for (int i = 0; i < signatures.length; i++)
			{
				geradorEnvelope.addAssinatura(signatures[i]
						.getConteudo());
			}
		}
		geradorEnvelope.setTamanhoAssinado((Long) mapaDados
				.get("tamanhoArquivoSemAssinatura")); //$NON-NLS-1$
		geradorEnvelope.setUF((String) mapaDados
				.get("UF")); //$NON-NLS-1$
		geradorEnvelope
				.setVersaoPGD((Integer) mapaDados
						.get("versaoPA")); //$NON-NLS-1$
		geradorEnvelope
				.setDesenvolvimento((Boolean) mapaDados
						.get("versaoDesenvolvimento")); //$NON-NLS-1$

		// dados extras
		for (Iterator it = mapaDados.entrySet().iterator(); it.hasNext();) {
			final Map.Entry item = (Map.Entry) it.next();
			// Only String-to-String entries whose key is not a standard parameter and starts with
			// "ext_" in any case are copied.
			if (!Receitanet.MAPA_VALIDACAO_TIPOS.containsKey(item.getKey())
					&& item.getKey() instanceof String && item.getValue() instanceof String
					&& ((String) item.getKey()).toLowerCase().startsWith(
							"ext_")) { //$NON-NLS-1$
				// The prefix is stripped before storing, so a key EXT_cor is added as cor.
				geradorEnvelope.addExtra(removeExtPrefix((String) item
						.getKey()), (String) item.getValue());
			}
		}

		envelope = new Envelope();
		try {
			// A false result from importar on freshly generated bytes is a business error, while
			// format exceptions become DeclarationException with the cause attached.
			if (!envelope.importar(geradorEnvelope.gerarEnvelope()))
			{
				throw new EnvelopeBusinessException(
						"msg.erro.envelope"); //$NON-NLS-1$
			}
		} catch (ExcecaoEnvelope e) {
			throw new DeclarationException(
					"msg.erro.envelope", e); //$NON-NLS-1$
		}
	}

	/**
	 * The prefix check ignores case, then the first four characters are dropped: Ext_ano gives
	 * ano. A name without the prefix gets IllegalArgumentException.
	 */
	static String removeExtPrefix(String string) {
		if (!string.toLowerCase().startsWith("ext_")) //$NON-NLS-1$
		{
			throw new IllegalArgumentException(
					"Nome de dado adicional deve possuir o prefixo ext_"); //$NON-NLS-1$
		}
		return string.substring(4);
	}

	/**
	 * Each signature is read from the byte range given by the matching entries of the start and
	 * end arrays. Both arrays must have exactly qtdAssinaturas entries; a count of 2 with three
	 * starts is rejected before the file is opened.
	 */
	private void loadSignatures(int qtdAssinaturas, Map mapaDados) {

		final long[] inicios = (long[]) mapaDados
				.get("listaPosicoesInicioAssinaturas"); //$NON-NLS-1$
		final long[] fins = (long[]) mapaDados
				.get("listaPosicoesFimAssinaturas"); //$NON-NLS-1$

		if ((qtdAssinaturas != inicios.length) || (qtdAssinaturas != fins.length))
		{
			throw new EnvelopeBusinessException(Mensagens.obterTexto("erro.acionamento")).comDetalhe("Quantidade de assinaturas é incompatível com a lista de assinaturas.").registrar(); //$NON-NLS-1$ //$NON-NLS-2$
		}

		try {
			// One read-only handle is shared by every Assinatura built in the loop.
			RandomAccessFile declaracaoAssinada = new RandomAccessFile(
					file, "r"); //$NON-NLS-1$
			signatures = new Assinatura[qtdAssinaturas];
			for (int i = 0; i < qtdAssinaturas; i++) {
				signatures[i] = new Assinatura(declaracaoAssinada,
						inicios[i], fins[i]);
			}
		} catch (FileNotFoundException e) {
			throw new InvalidFileException(
					"msg.erro.arquivo_invalido.arquivo_inexistente", e).registrar(); //$NON-NLS-1$
		} catch (ErroAoLerAssinatura e) {
			throw new InvalidFileException(
					"msg.erro.assinatura_invalida", e).registrar(); //$NON-NLS-1$
		}
	}

	@Override
	public final void aplicarConfiguracao(Assinador assinador) {
		// Signing is allowed only for a certifiable envelope that came from the file and has no
		// signatures yet, since getVersaoLayout counts them.
		if ((!envelope.eCertificavel() || (getVersaoLayout() != 0))
				|| !envelopeInFile)
		{
			throw new ErroAssinatura(
					"msg.erro.assinatura_impedida"); //$NON-NLS-1$
		}
		assert envelopeInFile : "Só é possível assinar caso o envelope esteja presente no arquivo físico."; //$NON-NLS-1$
		// Only the bytes before the envelope are signed, with SHA-1; a null result is treated as
		// the user cancelling.
		final byte[] assinatura = assinador.assinarStream(openUnsignedStream(),
				Hash.SHA1);
		if (assinatura == null)
		{
			throw new CancelException("cancelamento.assinatura"); //$NON-NLS-1$
		}
		// On the file-constructor path signatures is still null here, so a one-slot array is
		// created for the new signature.
		if (signatures == null)
		{
			signatures = new Assinatura[1];
		}
		signatures[0] = new Assinatura(assinatura);
		// Records the signed length, so getTamanhoSemAssinatura and abrirFluxo use the envelope
		// position from the moment of signing.
		signedSize = new Long(getTamanhoComprimido());
		signedNow = true;
	}

	@Override
	public final Integer getAnoCompetencia() {
		return new Integer(envelope.getAnoCompetencia());
	}

	@Override
	public final File getArquivo() {
		return file;
	}

	@Override
	public final Assinatura[] getSecoes() {
		return signatures;
	}

	@Override
	public final InputStream abrirFluxo() {
		try {
			// With a map-generated envelope the whole file is followed by the generated envelope;
			// after signing now, only the first getTamanhoSemAssinatura bytes of the file are kept
			// and the rebuilt envelope replaces the old one. Otherwise the file is returned
			// unchanged.
			if (signedNow || !envelopeInFile) {
				// conteúdo sem envelope seguido do envelope regerado
				final Vector streams = new Vector(2);
				if (envelopeInFile) {
					streams.add(new PrefixInputStream(new BufferedInputStream(
							new FileInputStream(file)), getTamanhoSemAssinatura().longValue()));
				} else {
					streams.add(new BufferedInputStream(
							new FileInputStream(file)));
				}
				streams.add(new ByteArrayInputStream(obterBytesEnvelope()));
				return new SequenceInputStream(streams.elements());
			}
			return new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			throw new ErroLeitura("erro.arquivo_apagado", e); //$NON-NLS-1$
		}
	}

	@Override
	public final long getTamanhoOriginal() {
		return envelope.getControleRFB();
	}

	@Override
	public final String getCriticaPendencia() {
		return envelope.getCriticaPendenciaUpload();
	}

	@Override
	public final byte[] getDadosValidador() {
		return envelope.getDadosValidador();
	}

	@Override
	public final byte[] getDadosValidadorChave() {
		return null;
	}

	@Override
	public final String getExercicioPA() {
		return envelope.getExercicioPA();
	}

	@Override
	public final byte[] getHashArquivo() {
		return envelope.getHashArquivo();
	}

	@Override
	public final byte[] getChaveValidador() {
		return null;
	}

	@Override
	public final Integer getIdArquivo() {
		return new Integer(envelope.getCodigoTipoArquivo());
	}

	@Override
	public final String getNI() {
		return envelope.getSistema();
	}

	@Override
	public final String getControleRFB() {
		return null;
	}

	public final String getIdentificadorAuxiliar() {
		return null;
	}

	@Override
	public final Window getJanela() {
		return window;
	}

	@Override
	public final String getIdentificadorSistema() {
		return envelope.getNI();
	}

	@Override
	public final String getNome() {
		return envelope.getNome();
	}

	@Override
	public final int getVersaoLayout() {
		// Counts signatures, 0 while none are loaded; isCompactado and the signing guard in
		// aplicarConfiguracao rely on this count.
		return (signatures == null) ? 0 : signatures.length;
	}

	@Override
	public final Integer getPeriodoCompetencia() {
		return new Integer(envelope.getPeriodoCompetencia());
	}

	@Override
	public final int getQuantidadeAssinaturas() {
		return envelope.getRetificador();
	}

	@Override
	public final long getTamanhoComprimido() {
		// With the envelope in the file this is the envelope's position, the length of content
		// before it; otherwise the whole file is content. openUnsignedStream and getTamanho use it
		// as the content length.
		return !envelopeInFile ? file.length() : envelope.getPosicaoEnvelope();
	}

	@Override
	public final Long getTamanhoSemAssinatura() {
		// After signing now, the length recorded at signing wins over the value stored in the
		// imported envelope.
		if (signedNow)
		{
			return signedSize;
		}
		return new Long(envelope.getTamanhoAssinado());
	}

	@Override
	public final long getTamanho() {
		// Must follow the same layout rule as abrirFluxo. With 900 content bytes and a
		// 200-byte generated envelope, the total is 1100.
		if (signedNow || !envelopeInFile)
		{
			return getTamanhoComprimido() + obterBytesEnvelope().length;
		}
		// A file with its own envelope and no new signature is sent unchanged, so its size is just
		// the file length.
		return file.length();
	}

	@Override
	public final TipoNI getTipoNI() {
		return TipoNI.obter(envelope.getTipoNI());
	}

	@Override
	public final String getUF() {
		return envelope.getUF();
	}

	@Override
	public final Integer getVersaoPA() {
		return new Integer(envelope.getVersaoPA());
	}

	@Override
	public final String getVersaoPATexto() {
		return envelope.getUF();
	}

	@Override
	public final boolean isVersaoDesenvolvimento() {
		return envelope.eVersaoDesenvolvimento();
	}

	@Override
	public final boolean isCompactado() {
		return getVersaoLayout() > 0;
	}

	@Override
	public final void prepararEnvio() {
		final ProgressMonitor subProgresso;
		try {
			subProgresso = NullProgressMonitor.getInstance();
			// The MD5 of the content before the envelope must equal the hash stored in the
			// envelope, or the file is marked corrupt. IO errors are wrapped and a missing MD5
			// provider becomes a read error.
			final byte[] hash = Misc
					.calcularHash("MD5", openUnsignedStream(), //$NON-NLS-1$
							subProgresso);
			if (subProgresso.foiCancelado())
			{
				throw new CancelException("cancelamento.processamento"); //$NON-NLS-1$
			}
			if (!Arrays.equals(hash, getHashArquivo()))
			{
				throw new InvalidFileException(
						"msg.erro.arquivo_invalido.arquivo_corrompido").registrar(); //$NON-NLS-1$
			}
		} catch (IOException e) {
			throw new ErroEncapsulado(e);
		} catch (NoSuchAlgorithmException e) {
			throw new ErroLeitura(
					"erro.imp.falta_algoritmo.md5"); //$NON-NLS-1$
		}
		// Each signature is then checked against the first getTamanhoSemAssinatura bytes of the
		// file, each with its own progress window that is stopped in finally.
		final int qtd = getVersaoLayout();
		if (qtd != 0) {
			final Assinatura[] signatures = getSecoes();
			for (int i = 0; i < qtd; i++) {
				ProgressMonitor progresso = null;
				try {

					progresso = ProgressMonitor.create(getJanela());
					String title;
					// One shared title when all signatures use the same algorithm; otherwise an
					// ordinal per signature, e.g. i = 0 gives primeira, i = 1 segunda and i = 2
					// gives 3a.
					if (Assinatura.mesmoAlgoritmo(signatures)) {
						title = "Verificando as assinaturas digitais."; //$NON-NLS-1$
					} else {
						title = "Verificando "
								+ (i == 0 ? "primeira"
										: (i == 1) ? "segunda" : ((i + 1) + "a."))
										+ " assinatura"; //$NON-NLS-1$  //$NON-NLS-2$
					}
					progresso
							.setTitle(title);
					progresso.setMessage("Verificando..."); //$NON-NLS-1$
					if (!signatures[i]
							.verificar(getArquivo(), getTamanhoSemAssinatura().longValue(),
									progresso))
					{
						throw new InvalidFileException(
								"msg.erro.arquivo_invalido.arquivo_corrompido"); //$NON-NLS-1$
					}
				} catch (FileNotFoundException e) {
					throw new InvalidFileException(
							"msg.erro.arquivo_invalido.arquivo_inexistente"); //$NON-NLS-1$
				} catch (IOException e) {
					throw new InvalidFileException(
							"msg.erro.arquivo_invalido.arquivo_corrompido"); //$NON-NLS-1$
				} finally {
					progresso.stop();
				}
			}
		}
	}

	@Override
	public final void descartarDados() {
		getHashMd5();

		envelope.getControleRFB();
	}

	@Override
	public final boolean isRetificador() {
		return envelope.eCertificavel();
	}

	@Override
	public final String getExercicioArquivo() {
		return envelope.getExercicioArquivo();
	}

	@Override
	public final Map getMapaCampos() {
		return envelope.getDadosExtras();
	}

	/**
	 * PrefixInputStream limits the file to getTamanhoComprimido bytes; both signing and the MD5
	 * check in prepararEnvio read this stream.
	 */
	private InputStream openUnsignedStream() {
		try {
			return new PrefixInputStream(new BufferedInputStream(
					new FileInputStream(file)), getTamanhoComprimido());
		} catch (FileNotFoundException e) {
			throw new InvalidFileException(
					"msg.erro.arquivo_invalido.arquivo_inexistente"); //$NON-NLS-1$
		}
	}

	/**
	 * On first call builds a new envelope from the current envelope's fields plus this object's
	 * signatures and caches the bytes in envelopeBytes; every later call returns those same bytes.
	 * abrirFluxo and getTamanho both read it, so their sizes agree.
	 */
	private byte[] obterBytesEnvelope() {
		if (envelopeBytes == null) {
			final GeradorEnvelope geradorEnvelope = new GeradorEnvelope();
			geradorEnvelope.setDesenvolvimento(envelope
					.eVersaoDesenvolvimento());
			geradorEnvelope.setCertificavel(envelope.eCertificavel());
			geradorEnvelope.setRetificadora(envelope.getRetificador());
			geradorEnvelope.setSistema(envelope.getSistema());
			geradorEnvelope.setExercicioPGD(envelope.getExercicioPA());
			geradorEnvelope.setExercicioArquivo(envelope.getExercicioArquivo());
			geradorEnvelope.setCodigoTipoArquivo(getIdArquivo());
			geradorEnvelope.setVersaoPGD(getVersaoPA());
			geradorEnvelope.setCompetencia(getAnoCompetencia(), getPeriodoCompetencia());
			geradorEnvelope.setUF(envelope.getUF());
			geradorEnvelope.setHashArquivo(getHashArquivo());
			geradorEnvelope.setControleRFB(envelope.getControleRFB());
			geradorEnvelope.setNome(envelope.getNome());
			geradorEnvelope.setNI(envelope.getNI(), getTipoNI().getCodigo());
			geradorEnvelope.setAreaReservada(envelope.getDadosValidador());
			if (envelope.getCriticaPendenciaUpload() != null)
			{
				geradorEnvelope
						.setPendenciaUpload(envelope.getCriticaPendenciaUpload());
			}

			// The signed size and signature contents are written only when at least one signature
			// exists.
			if (isCompactado()) {
				// assinaturas
				geradorEnvelope.setTamanhoAssinado(getTamanhoSemAssinatura());
				for (int i = 0; i < getVersaoLayout(); i++)
				{
					geradorEnvelope
							.addAssinatura(signatures[i].getConteudo());
				}
			}

			// dados extras
			for (final Iterator iter = getMapaCampos().entrySet().iterator(); iter
					.hasNext();) {
				final Map.Entry item = (Map.Entry) iter.next();
				geradorEnvelope
						.addExtra((String) item.getKey(), (String) item
								.getValue());
			}

			// Every rebuilt envelope carries this fixed signature comment.
			geradorEnvelope.setComentarioAssinatura("Assinado pelo Receitanet"); //$NON-NLS-1$

			try {
				envelopeBytes = geradorEnvelope.gerarEnvelope();
			} catch (ExcecaoEnvelope e) {
				throw new ErroLeitura(
						"msg.erro.envelope.geracao"); //$NON-NLS-1$
			}
		}

		return envelopeBytes;
	}
}
