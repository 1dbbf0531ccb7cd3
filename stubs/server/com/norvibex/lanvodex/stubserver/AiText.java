// Part of the backend stand-in server (see StubServer): the texts behind the Pro+AI endpoints
// message/summarize/1, chat/summarize/1 and message/translate/1 (message/transcribe/3 recognises the
// audio's speech: see Speech). No language model is at hand here, so the answers are plain ones built
// from what the server holds: an audio message stands for its sender and length, a summary is made
// of the first sentences of the messages' texts, grouped by sender, and a translation replaces word
// by word through the small word table below (words it does not hold stay as they are).
package com.norvibex.lanvodex.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AiText {
    private AiText() {
    }

    /** Language codes of the table's columns, as the app's translate_to sends them (before the '-'). */
    private static final String[] LANGUAGES = {"en", "es", "fr", "de", "it", "pt", "nl", "pl", "tr", "sv"};

    /** One row a word, one column a language, in the order of LANGUAGES. */
    private static final String[][] WORDS = {
            {"hello", "hola", "bonjour", "hallo", "ciao", "olá", "hallo", "cześć", "merhaba", "hej"},
            {"hi", "hola", "salut", "hallo", "ciao", "oi", "hoi", "cześć", "selam", "hej"},
            {"goodbye", "adiós", "au revoir", "tschüss", "arrivederci", "tchau", "doei", "do widzenia", "hoşça kal", "hejdå"},
            {"bye", "adiós", "salut", "tschüss", "ciao", "tchau", "doei", "pa", "hoşça kal", "hejdå"},
            {"yes", "sí", "oui", "ja", "sì", "sim", "ja", "tak", "evet", "ja"},
            {"no", "no", "non", "nein", "no", "não", "nee", "nie", "hayır", "nej"},
            {"not", "no", "pas", "nicht", "non", "não", "niet", "nie", "değil", "inte"},
            {"thanks", "gracias", "merci", "danke", "grazie", "obrigado", "bedankt", "dzięki", "teşekkürler", "tack"},
            {"please", "por favor", "s'il vous plaît", "bitte", "per favore", "por favor", "alsjeblieft", "proszę", "lütfen", "snälla"},
            {"sorry", "perdón", "pardon", "Entschuldigung", "scusa", "desculpa", "sorry", "przepraszam", "pardon", "förlåt"},
            {"welcome", "bienvenido", "bienvenue", "willkommen", "benvenuto", "bem-vindo", "welkom", "witaj", "hoş geldin", "välkommen"},
            {"okay", "vale", "d'accord", "okay", "va bene", "tudo bem", "oké", "dobrze", "tamam", "okej"},
            {"ok", "vale", "d'accord", "ok", "va bene", "tudo bem", "oké", "dobrze", "tamam", "okej"},
            {"good", "bueno", "bon", "gut", "buono", "bom", "goed", "dobry", "iyi", "bra"},
            {"great", "genial", "génial", "toll", "fantastico", "ótimo", "geweldig", "świetnie", "harika", "toppen"},
            {"beautiful", "hermoso", "beau", "schön", "bello", "bonito", "mooi", "piękny", "güzel", "vacker"},
            {"happy", "feliz", "heureux", "glücklich", "felice", "feliz", "blij", "szczęśliwy", "mutlu", "glad"},
            {"very", "muy", "très", "sehr", "molto", "muito", "erg", "bardzo", "çok", "mycket"},
            {"morning", "mañana", "matin", "Morgen", "mattina", "manhã", "ochtend", "rano", "sabah", "morgon"},
            {"night", "noche", "nuit", "Nacht", "notte", "noite", "nacht", "noc", "gece", "natt"},
            {"day", "día", "jour", "Tag", "giorno", "dia", "dag", "dzień", "gün", "dag"},
            {"week", "semana", "semaine", "Woche", "settimana", "semana", "week", "tydzień", "hafta", "vecka"},
            {"today", "hoy", "aujourd'hui", "heute", "oggi", "hoje", "vandaag", "dzisiaj", "bugün", "idag"},
            {"tomorrow", "mañana", "demain", "morgen", "domani", "amanhã", "morgen", "jutro", "yarın", "imorgon"},
            {"now", "ahora", "maintenant", "jetzt", "ora", "agora", "nu", "teraz", "şimdi", "nu"},
            {"later", "luego", "plus tard", "später", "dopo", "depois", "later", "później", "sonra", "senare"},
            {"time", "tiempo", "temps", "Zeit", "tempo", "tempo", "tijd", "czas", "zaman", "tid"},
            {"where", "dónde", "où", "wo", "dove", "onde", "waar", "gdzie", "nerede", "var"},
            {"when", "cuándo", "quand", "wann", "quando", "quando", "wanneer", "kiedy", "ne zaman", "när"},
            {"how", "cómo", "comment", "wie", "come", "como", "hoe", "jak", "nasıl", "hur"},
            {"what", "qué", "quoi", "was", "cosa", "o que", "wat", "co", "ne", "vad"},
            {"why", "por qué", "pourquoi", "warum", "perché", "por que", "waarom", "dlaczego", "neden", "varför"},
            {"i", "yo", "je", "ich", "io", "eu", "ik", "ja", "ben", "jag"},
            {"you", "tú", "tu", "du", "tu", "você", "jij", "ty", "sen", "du"},
            {"we", "nosotros", "nous", "wir", "noi", "nós", "wij", "my", "biz", "vi"},
            {"my", "mi", "mon", "mein", "mio", "meu", "mijn", "mój", "benim", "min"},
            {"your", "tu", "ton", "dein", "tuo", "seu", "jouw", "twój", "senin", "din"},
            {"and", "y", "et", "und", "e", "e", "en", "i", "ve", "och"},
            {"with", "con", "avec", "mit", "con", "com", "met", "z", "ile", "med"},
            {"for", "para", "pour", "für", "per", "para", "voor", "dla", "için", "för"},
            {"see", "ver", "voir", "sehen", "vedere", "ver", "zien", "widzieć", "görmek", "se"},
            {"friend", "amigo", "ami", "Freund", "amico", "amigo", "vriend", "przyjaciel", "arkadaş", "vän"},
            {"love", "amor", "amour", "Liebe", "amore", "amor", "liefde", "miłość", "aşk", "kärlek"},
            {"home", "casa", "maison", "Zuhause", "casa", "casa", "thuis", "dom", "ev", "hem"},
            {"house", "casa", "maison", "Haus", "casa", "casa", "huis", "dom", "ev", "hus"},
            {"city", "ciudad", "ville", "Stadt", "città", "cidade", "stad", "miasto", "şehir", "stad"},
            {"car", "coche", "voiture", "Auto", "macchina", "carro", "auto", "samochód", "araba", "bil"},
            {"water", "agua", "eau", "Wasser", "acqua", "água", "water", "woda", "su", "vatten"},
            {"coffee", "café", "café", "Kaffee", "caffè", "café", "koffie", "kawa", "kahve", "kaffe"},
            {"food", "comida", "nourriture", "Essen", "cibo", "comida", "eten", "jedzenie", "yemek", "mat"},
            {"lunch", "almuerzo", "déjeuner", "Mittagessen", "pranzo", "almoço", "lunch", "obiad", "öğle yemeği", "lunch"},
            {"dinner", "cena", "dîner", "Abendessen", "cena", "jantar", "avondeten", "kolacja", "akşam yemeği", "middag"},
            {"work", "trabajo", "travail", "Arbeit", "lavoro", "trabalho", "werk", "praca", "iş", "arbete"},
            {"meeting", "reunión", "réunion", "Besprechung", "riunione", "reunião", "vergadering", "spotkanie", "toplantı", "möte"},
            {"call", "llamada", "appel", "Anruf", "chiamata", "chamada", "gesprek", "rozmowa", "arama", "samtal"},
            {"phone", "teléfono", "téléphone", "Telefon", "telefono", "telefone", "telefoon", "telefon", "telefon", "telefon"},
            {"message", "mensaje", "message", "Nachricht", "messaggio", "mensagem", "bericht", "wiadomość", "mesaj", "meddelande"},
            {"weather", "tiempo", "temps", "Wetter", "tempo", "tempo", "weer", "pogoda", "hava", "väder"},
            {"birthday", "cumpleaños", "anniversaire", "Geburtstag", "compleanno", "aniversário", "verjaardag", "urodziny", "doğum günü", "födelsedag"},
    };

    /** Lower-cased word of any column to its row; English words first, so they keep their own row. */
    private static final Map<String, Integer> ROW_OF = new HashMap<>();

    static {
        for (int r = 0; r < WORDS.length; r++) ROW_OF.put(WORDS[r][0].toLowerCase(Locale.ROOT), r);
        for (int c = 1; c < LANGUAGES.length; c++) {
            for (int r = 0; r < WORDS.length; r++) ROW_OF.putIfAbsent(WORDS[r][c].toLowerCase(Locale.ROOT), r);
        }
    }

    private static final Pattern WORD = Pattern.compile("\\p{L}[\\p{L}'’]*");
    private static final Pattern SENTENCE_END = Pattern.compile("(?<=[.!?])\\s+");
    private static final int SNIPPET_CHARS = 80;

    /** The table column of a code such as "es-ES", or -1 when the table has no such language. */
    static int language(String code) {
        String lang = code == null ? "" : code.trim().toLowerCase(Locale.ROOT);
        int dash = lang.indexOf('-');
        if (dash >= 0) lang = lang.substring(0, dash);
        for (int c = 0; c < LANGUAGES.length; c++) if (LANGUAGES[c].equals(lang)) return c;
        return -1;
    }

    /** The text with each word the table holds replaced by the word of the column; case of the first letter is kept. */
    static String translate(String text, int column) {
        Matcher m = WORD.matcher(text);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            out.append(text, last, m.start());
            String word = m.group();
            Integer row = ROW_OF.get(word.toLowerCase(Locale.ROOT));
            if (row == null) {
                out.append(word);
            } else {
                String t = WORDS[row][column];
                if (Character.isUpperCase(word.charAt(0))) t = Character.toUpperCase(t.charAt(0)) + t.substring(1);
                out.append(t);
            }
            last = m.end();
        }
        out.append(text, last, text.length());
        return out.toString();
    }

    /** What summaries and translations take an audio message for: who sent it and how long it is. */
    static String transcript(Map<String, Object> args, String senderName) {
        double ms = Json.num(args, "duration_ms", 0);
        if (ms <= 0) ms = Json.num(args, "audio_duration_ms", 0);
        String length = ms > 0 ? String.format(Locale.ROOT, "%.1f seconds long", ms / 1000.0) : "of unknown length";
        return "Voice message from " + senderName + ", " + length + ".";
    }

    /** The text a message stands for: its body, or for media what it is. */
    static String messageText(Map<String, Object> args, String senderName) {
        String type = Json.str(args, "content_type");
        String body = Json.str(args, "body").trim();
        switch (type) {
            case "audio": return transcript(args, senderName);
            case "image": return body.isEmpty() ? "Shared a photo." : body;
            case "video": return body.isEmpty() ? "Shared a video." : body;
            default: return body;
        }
    }

    /** A summary of one message: its first sentences, as bullet points or as one paragraph. */
    static String summarizeMessage(String senderName, String text, boolean paragraphs) {
        List<String> sentences = sentences(text, 3);
        if (paragraphs) return senderName + ": " + String.join(" ", sentences);
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < sentences.size(); k++) {
            if (k > 0) b.append('\n');
            b.append("• ").append(k == 0 ? senderName + ": " : "").append(sentences.get(k));
        }
        return b.toString();
    }

    /**
     * A summary of a chat's messages (sender name and text each, oldest first): how many were sent
     * and, per sender in order of first appearance, the start of up to three of their messages.
     */
    static String summarizeChat(List<String[]> messages, boolean paragraphs) {
        Map<String, List<String>> bySender = new LinkedHashMap<>();
        for (String[] m : messages) {
            if (m[1].trim().isEmpty()) continue;
            bySender.computeIfAbsent(m[0], k -> new ArrayList<>()).add(snippet(m[1]));
        }
        int total = 0;
        for (List<String> l : bySender.values()) total += l.size();
        StringBuilder b = new StringBuilder();
        b.append(count(total, "message")).append(" from ").append(count(bySender.size(), "person", "people")).append(paragraphs ? ". " : ":");
        for (Map.Entry<String, List<String>> e : bySender.entrySet()) {
            List<String> l = e.getValue();
            String said = String.join("; ", l.subList(0, Math.min(3, l.size())));
            if (paragraphs) {
                b.append(e.getKey()).append(" (").append(count(l.size(), "message")).append("): ").append(said).append(said.matches(".*[.!?…]$") ? " " : ". ");
            } else {
                b.append("\n• ").append(e.getKey()).append(" (").append(count(l.size(), "message")).append("): ").append(said);
            }
        }
        return b.toString().trim();
    }

    private static List<String> sentences(String text, int max) {
        List<String> out = new ArrayList<>();
        for (String s : SENTENCE_END.split(text.trim())) {
            if (!s.isEmpty() && out.size() < max) out.add(s.trim());
        }
        return out;
    }

    private static String snippet(String text) {
        List<String> first = sentences(text, 1);
        String s = first.isEmpty() ? "" : first.get(0);
        if (s.length() > SNIPPET_CHARS) s = s.substring(0, SNIPPET_CHARS).trim() + "…";
        return s;
    }

    private static String count(int n, String one) {
        return count(n, one, one + "s");
    }

    private static String count(int n, String one, String many) {
        return n + " " + (n == 1 ? one : many);
    }
}
