package serpro.receitanet.util;

import java.util.Arrays;

/**
 * Lista de bytes que cresce conforme recebe novos elementos.
 */
public final class ByteList {

    private byte[] dados;
    private int tamanho;

    public ByteList() {
        this(1024);
    }

    public ByteList(final int capacidade) {
        dados = new byte[Math.max(capacidade, 16)];
    }

    public void add(final byte valor) {
        if (tamanho == dados.length) {
            dados = Arrays.copyOf(dados, dados.length * 2);
        }
        dados[tamanho++] = valor;
    }

    /** @return os bytes adicionados, em ordem. */
    public byte[] toArray() {
        return Arrays.copyOf(dados, tamanho);
    }
}
