/*
 * Turns exceptions and server messages from loading content into user-facing text and decisions.
 * message maps an exception to a Portuguese message, needsSupport spots messages that point to an
 * account or access problem, and retryRead allows a retry only for dropped connections.
 */
package com.talvilor.maxplayultra;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

final class NetworkErrors {
  /**
   * Uses substring checks on the folded message, so a phrase counts wherever it appears in a
   * longer server message.
   */
  static boolean needsSupport(String message) {
    String text = Rules.fold(message);
    return text.contains("acesso esta indisponivel")
        || text.contains("dispositivo bloqueado")
        || text.contains("usuario bloqueado")
        || text.contains("http 404")
        || text.contains("http 403")
        || text.contains("http 401")
        || text.contains("assinatura vencida")
        || text.contains("conta desativada")
        || text.contains("conta bloqueada")
        || text.contains("conta nao esta ativa");
  }

  static String message(Exception error) {
    // The order of checks matters: SocketTimeoutException is an InterruptedIOException, and every
    // network exception here is an IOException, so the specific cases must come before the general
    // IOException branch.
    if (error instanceof SocketTimeoutException) return "Tempo de conexão esgotado. Tente novamente.";
    if (error instanceof UnknownHostException) return "Não foi possível localizar o servidor. Verifique sua conexão.";
    if (error instanceof SocketException || error instanceof EOFException) return "A conexão com o servidor foi interrompida. Tente entrar novamente.";
    if (error instanceof InterruptedException || error instanceof InterruptedIOException) return "Conexão interrompida. Toque em ENTRAR para tentar novamente.";
    if (error instanceof IOException || error instanceof IllegalArgumentException) {
      // Exceptions that carry a message, such as the M3uParser header error, are shown as they
      // are.
      return error.getMessage() == null ? "Não foi possível conectar. Tente novamente." : error.getMessage();
    }
    return "Não foi possível carregar os dados. Tente novamente.";
  }

  static boolean retryRead(Exception error, boolean canceled, boolean interrupted) {
    // Timeouts and unknown hosts are not retried; only resets and early end-of-stream are, and
    // never after the user canceled or the thread was interrupted.
    return !canceled && !interrupted && (error instanceof SocketException || error instanceof EOFException);
  }
}
