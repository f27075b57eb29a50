package serpro.receitanet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Uma declaração lida em registros: uma linha por registro, sem o terminador, em ISO-8859-1.
 * O primeiro registro é o cabeçalho e o último a linha de controle.
 */
final class ParsedDocument {

    private final List registros = new ArrayList();

    /**
     * Lê todos os registros do fluxo, sem fechá-lo.
     *
     * @param entrada o fluxo com a declaração.
     * @throws IOException se o fluxo não puder ser lido.
     */
    ParsedDocument(final InputStream entrada) throws IOException {
        final BufferedReader leitor = new BufferedReader(
                new InputStreamReader(entrada, DeclarationHeader.CODIFICACAO));
        String linha;
        while ((linha = leitor.readLine()) != null) {
            registros.add(linha);
        }
    }

    /**
     * @return a quantidade de registros.
     */
    int getQuantidadeRegistros() {
        return registros.size();
    }

    /**
     * @param indice a posição do registro, a partir de 0.
     * @return o registro.
     */
    String getRegistro(final int indice) {
        return (String) registros.get(indice);
    }
}
