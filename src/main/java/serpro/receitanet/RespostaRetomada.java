package serpro.receitanet;

/**
 * O servidor indica a posição a partir da qual os dados do arquivo devem ser enviados: zero, ou
 * a quantidade de bytes que guardou de um envio interrompido do mesmo arquivo.
 */
final class RespostaRetomada extends Resposta {

    private final long posicao;

    RespostaRetomada(final long posicao) {
        this.posicao = posicao;
    }

    /** @return Posição, em bytes, do início do envio. */
    long getPosicao() {
        return posicao;
    }
}
