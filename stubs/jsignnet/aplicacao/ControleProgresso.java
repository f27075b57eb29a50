// Stand-in (substituto) para a biblioteca externa de assinatura digital jsignnet: escrito a partir
// das chamadas feitas por serpro.receitanet, sem o código original.
package jsignnet.aplicacao;

/**
 * Recebe o andamento de uma tarefa da biblioteca (por exemplo o cálculo de um digest) e informa se
 * o usuário pediu o cancelamento.
 */
public interface ControleProgresso {

    /** @return true quando o usuário pediu o cancelamento da tarefa. */
    boolean foiCancelado();

    /** Informa a quantidade de unidades (bytes) já processadas. */
    void valorMudou(long p_valor);

    /** Informa que a tarefa terminou. */
    void tarefaTerminou();
}
