package serpro.receitanet;

import java.io.File;
import java.io.IOException;

/**
 * Cabeçalho no layout antigo: exatamente os 13 campos comuns descritos em
 * {@link DeclarationHeader}, separados por <code>'|'</code> na primeira linha, sem campo de
 * identificação do layout.
 * <p/>
 * Neste layout o exercício do arquivo é o próprio exercício e a declaração nunca é de versão de
 * desenvolvimento. Uma primeira linha com
 * outra quantidade de campos não está neste layout.
 */
final class FallbackHeader extends DeclarationHeader {

    /**
     * Lê o cabeçalho da primeira linha do arquivo.
     *
     * @param arquivo o arquivo da declaração.
     * @throws IOException se o arquivo não puder ser lido.
     * @throws InvalidFileException se o arquivo não estiver neste layout.
     */
    FallbackHeader(final File arquivo) throws IOException {
        this(exigirLayout(camposDoLayout(lerCabecalho(arquivo))));
    }

    private FallbackHeader(final String[] campos) {
        super(campos, 0);
    }

    /**
     * Lê o cabeçalho do primeiro registro do documento.
     *
     * @param documento o documento.
     * @return o cabeçalho, ou <code>null</code> se o documento não estiver neste layout.
     */
    static FallbackHeader fromDocument(final ParsedDocument documento) {
        final String[] campos = camposDoLayout(primeiroRegistro(documento));
        return campos == null ? null : new FallbackHeader(campos);
    }

    /**
     * @return os campos do registro, ou <code>null</code> se ele não estiver neste layout.
     */
    private static String[] camposDoLayout(final String registro) {
        if (registro == null) {
            return null;
        }
        final String[] campos = separarCampos(registro);
        if (campos.length != QUANTIDADE_CAMPOS_COMUNS) {
            return null;
        }
        return campos;
    }

    @Override
    public String getExercicioArquivo() {
        return getExercicioPA();
    }

    @Override
    public boolean isVersaoDesenvolvimento() {
        return false;
    }
}
