package serpro.receitanet;

import java.io.File;
import java.io.IOException;

/**
 * Cabeçalho no layout atual: 16 campos separados por <code>'|'</code> na primeira linha.
 * <ul>
 * <li>campo 1: <code>DECL</code>, que identifica este layout;</li>
 * <li>campos 2 a 14: os 13 campos comuns descritos em {@link DeclarationHeader};</li>
 * <li>campo 15: exercício do arquivo, 4 dígitos;</li>
 * <li>campo 16: versão de desenvolvimento, <code>S</code> ou <code>N</code>.</li>
 * </ul>
 * Uma primeira linha cujo primeiro campo não é <code>DECL</code> não está neste layout; com
 * <code>DECL</code> e outra quantidade de campos, o cabeçalho está malformado.
 */
final class PrimaryHeader extends DeclarationHeader {

    /** O primeiro campo do layout. */
    static final String IDENTIFICADOR_LAYOUT = "DECL";

    /** A quantidade de campos do layout. */
    static final int QUANTIDADE_CAMPOS = 1 + QUANTIDADE_CAMPOS_COMUNS + 2;

    private final String exercicioArquivo;
    private final boolean versaoDesenvolvimento;

    /**
     * Lê o cabeçalho da primeira linha do arquivo.
     *
     * @param arquivo o arquivo da declaração.
     * @throws IOException se o arquivo não puder ser lido.
     * @throws InvalidFileException se o arquivo não estiver neste layout.
     */
    PrimaryHeader(final File arquivo) throws IOException {
        this(exigirLayout(camposDoLayout(lerCabecalho(arquivo))));
    }

    private PrimaryHeader(final String[] campos) {
        super(campos, 1);
        int i = 1 + QUANTIDADE_CAMPOS_COMUNS;
        exercicioArquivo = formato(campos[i++], "\\d{4}", "exercicioArquivo");
        versaoDesenvolvimento = "S".equals(formato(campos[i++], "[SN]", "versaoDesenvolvimento"));
    }

    /**
     * Lê o cabeçalho do primeiro registro do documento.
     *
     * @param documento o documento.
     * @return o cabeçalho, ou <code>null</code> se o documento não estiver neste layout.
     */
    static PrimaryHeader fromDocument(final ParsedDocument documento) {
        final String[] campos = camposDoLayout(primeiroRegistro(documento));
        return campos == null ? null : new PrimaryHeader(campos);
    }

    /**
     * @return os campos do registro, ou <code>null</code> se ele não estiver neste layout.
     */
    private static String[] camposDoLayout(final String registro) {
        if (registro == null) {
            return null;
        }
        final String[] campos = separarCampos(registro);
        if (!IDENTIFICADOR_LAYOUT.equals(campos[0])) {
            return null;
        }
        if (campos.length != QUANTIDADE_CAMPOS) {
            throw campoInvalido("quantidade de campos", String.valueOf(campos.length));
        }
        return campos;
    }

    @Override
    public String getExercicioArquivo() {
        return exercicioArquivo;
    }

    @Override
    public boolean isVersaoDesenvolvimento() {
        return versaoDesenvolvimento;
    }
}
