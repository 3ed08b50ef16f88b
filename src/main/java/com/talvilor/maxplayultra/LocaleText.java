/*
 * Translates fixed Portuguese interface labels into English or Spanish by exact lookup in a table
 * that is built once when the class loads. The Portuguese text itself is the key, so callers pass
 * the label as written in Portuguese along with a language code. Several labels carry the ▶, ◀, ⌂
 * and ★ characters that PngSymbols.apply later turns into icons.
 */
package com.talvilor.maxplayultra;

import java.util.HashMap;
import java.util.Map;

final class LocaleText {
  /**
   * Filled only by the static block and read only by translate, so it does not change after class
   * initialization.
   */
  private static final Map<String, String[]> words = new HashMap<>();
  static {
    // Each row is {Portuguese, English, Spanish}, and the Portuguese text is matched exactly and
    // case-sensitively, which is why "CONTINUAR ASSISTINDO" and "Continuar assistindo" need
    // separate rows.
    String[][] values = {
        {"CANAIS", "CHANNELS", "CANALES"}, {"FILMES", "MOVIES", "PELÍCULAS"}, {"SÉRIES", "SERIES", "SERIES"},
        {"ANIMES", "ANIME", "ANIME"}, {"HISTÓRICO", "HISTORY", "HISTORIAL"}, {"BUSCA GLOBAL", "GLOBAL SEARCH", "BÚSQUEDA GLOBAL"},
        {"CONFIGURAÇÕES", "SETTINGS", "AJUSTES"}, {"CONTA E SUPORTE", "ACCOUNT & SUPPORT", "CUENTA Y SOPORTE"},
        {"CANAIS AO VIVO", "LIVE TV", "TV EN VIVO"}, {"Todos", "All", "Todos"}, {"★ Favoritos", "★ Favorites", "★ Favoritos"},
        {"Recentes", "Recent", "Recientes"}, {"Continuar assistindo", "Continue watching", "Seguir viendo"},
        {"CONTINUAR ASSISTINDO", "CONTINUE WATCHING", "SEGUIR VIENDO"}, {"CONTINUAR", "CONTINUE", "CONTINUAR"},
        {"TEMPORADAS", "SEASONS", "TEMPORADAS"}, {"▶ ASSISTIR", "▶ WATCH", "▶ VER"}, {"Voltar", "Back", "Volver"},
        {"⌂ Início", "⌂ Home", "⌂ Inicio"}, {"Usuário", "Username", "Usuario"}, {"Senha", "Password", "Contraseña"},
        {"ENTRAR", "SIGN IN", "ENTRAR"}, {"Salvar acesso", "Remember me", "Guardar acceso"}, {"Mostrar", "Show", "Mostrar"},
        {"BEM-VINDO AO MAX FUSION", "WELCOME TO MAX FUSION", "BIENVENIDO A MAX FUSION"}, {"Buscar nesta seção", "Search this section", "Buscar en esta sección"},
        {"Busque canais, filmes e séries", "Search channels, movies and series", "Buscar canales, películas y series"},
        {"Atualizar conteúdo", "Refresh content", "Actualizar contenido"}, {"Tela cheia", "Fullscreen", "Pantalla completa"},
        {"Áudio", "Audio", "Audio"}, {"Legendas", "Subtitles", "Subtítulos"}, {"Resolução", "Resolution", "Resolución"},
        {"Trocar acesso", "Switch account", "Cambiar cuenta"}, {"Próximo ▶", "Next ▶", "Siguiente ▶"}, {"◀ Anterior", "◀ Previous", "◀ Anterior"},
        {"Limpar histórico", "Clear history", "Borrar historial"}, {"CANAIS RECENTES", "RECENT CHANNELS", "CANALES RECIENTES"},
        {"Limpar cache", "Clear cache", "Borrar caché"}, {"Controle parental · alterar PIN", "Parental controls · change PIN", "Control parental · cambiar PIN"},
        {"Player externo opcional", "External player", "Reproductor externo"}, {"Atualização automática", "Automatic refresh", "Actualización automática"},
        {"Avançar episódio automaticamente", "Automatically play next episode", "Reproducir siguiente episodio"},
        {"Relógio de 12 horas", "12-hour clock", "Reloj de 12 horas"}, {"Legendas ativadas", "Enable subtitles", "Activar subtítulos"},
        {"Tipo de dispositivo", "Device type", "Tipo de dispositivo"}
    };
    // Portuguese text maps to {English, Spanish}
    for (String[] value : values) words.put(value[0], new String[]{value[1], value[2]});
  }
  /**
   * Returns the input unchanged for any text not in the table, so unknown labels and user data
   * pass through untranslated.
   */
  static String translate(String text, String language) {
    String[] values = words.get(text);
    // "es" picks Spanish and every other non-"pt" code falls back to English: translate("Voltar",
    // "es") gives "Volver", while translate("Voltar", "fr") gives "Back".
    return values == null || language.equals("pt") ? text : values[language.equals("es") ? 1 : 0];
  }
}
