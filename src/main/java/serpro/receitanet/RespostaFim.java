package serpro.receitanet;

/**
 * O servidor recebeu o arquivo; outros arquivos da mesma conexão seguem.
 */
final class RespostaFim extends Resposta {
}
