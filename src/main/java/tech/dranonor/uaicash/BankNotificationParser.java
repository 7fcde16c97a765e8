/*
 * Decides whether a notification from a known banking app reports money coming in or going out,
 * and if so turns it into a suggested transaction. parse first maps the package name to a bank
 * label using the fixed package table. It then joins the title and text, rejects anything that
 * contains an ignore keyword, takes the first currency amount, and classifies the text by keyword
 * lists, checking income before expense. extractDescription builds the label from the first
 * merchant-like phrase, a short title or a generic fallback. The tables are filled once at class
 * initialisation and only read afterwards.
 */
package tech.dranonor.uaicash;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Identifica notificações de bancos brasileiros conhecidos e converte em
 * sugestão de transação (renda ou despesa) para lançamento no UaiCash.
 *
 * A análise do texto é feita localmente, no próprio aparelho.
 */
public final class BankNotificationParser {

    /**
     * Result of parse, with final fields. parse always sets type to "income" or "expense".
     * amountFormatted keeps the matched text in Brazilian notation so callers can show it
     * unchanged next to the numeric amount.
     */
    public static final class ParsedTransaction {
        public final String bankName;
        public final String type;            // "income" ou "expense"
        public final double amount;
        public final String amountFormatted; // ex: "42,90"
        public final String description;     // sugestão de descrição

        public ParsedTransaction(String bankName, String type, double amount,
                                 String amountFormatted, String description) {
            this.bankName = bankName;
            this.type = type;
            this.amount = amount;
            this.amountFormatted = amountFormatted;
            this.description = description;
        }
    }

    /** Pacotes conhecidos de bancos / carteiras (Android). */
    private static final Map<String, String> BANK_PACKAGES = new HashMap<>();

    static {
        // Keys must equal the package name exactly, because getBankName does no prefix matching,
        // so each app variant needs its own entry.
        BANK_PACKAGES.put("com.nu.production", "Nubank");
        BANK_PACKAGES.put("br.com.intermedium", "Inter");
        BANK_PACKAGES.put("com.itau", "Itaú");
        BANK_PACKAGES.put("com.itau.pers", "Itaú Personnalité");
        BANK_PACKAGES.put("com.itau.empresas", "Itaú Empresas");
        BANK_PACKAGES.put("com.itau.card", "Itaú Cartões");
        BANK_PACKAGES.put("com.bradesco", "Bradesco");
        BANK_PACKAGES.put("br.com.bradesco.next", "Next");
        BANK_PACKAGES.put("com.santander.app", "Santander");
        BANK_PACKAGES.put("br.com.santander.way", "Santander Way");
        BANK_PACKAGES.put("br.com.bb.android", "Banco do Brasil");
        BANK_PACKAGES.put("br.com.gabba.Caixa", "Caixa");
        BANK_PACKAGES.put("br.gov.caixa.tem", "Caixa Tem");
        BANK_PACKAGES.put("com.c6bank.app", "C6 Bank");
        BANK_PACKAGES.put("com.mercadopago.wallet", "Mercado Pago");
        BANK_PACKAGES.put("com.picpay", "PicPay");
        BANK_PACKAGES.put("br.com.uol.ps.myaccount", "PagBank");
        BANK_PACKAGES.put("br.com.xp.carteira", "XP");
        BANK_PACKAGES.put("com.btg.pactual.banking", "BTG Pactual");
        BANK_PACKAGES.put("br.com.neon", "Neon");
        BANK_PACKAGES.put("br.com.meupag", "Will Bank");
        BANK_PACKAGES.put("com.recarga.recargapay", "RecargaPay");
        BANK_PACKAGES.put("br.com.sicredi.app", "Sicredi");
        BANK_PACKAGES.put("br.com.sicoobnet", "Sicoob");
        BANK_PACKAGES.put("co.stone.ton", "Ton / Stone");
        BANK_PACKAGES.put("co.cora.app", "Cora");
        BANK_PACKAGES.put("br.com.bancopan.cartoes", "Banco Pan");
        BANK_PACKAGES.put("br.com.bancobmg.bancodigital", "BMG");
    }

    /** Captura valores monetários no formato R$ 1.234,56 (ou R$1234,56). */
    private static final Pattern CURRENCY_PATTERN = Pattern.compile(
        "R\\$\\s*([0-9]{1,3}(?:\\.[0-9]{3})*,[0-9]{2}|[0-9]+,[0-9]{2})"
    );

    /** Palavras que indicam notificação de marketing/promoção → ignorar. */
    private static final String[] IGNORE_KEYWORDS = {
        "aproveite", "oferta", "promoção", "promocao", "pré-aprovado", "pre-aprovado",
        "empréstimo disponível", "emprestimo disponivel", "limite disponível",
        "limite disponivel", "aumento de limite", "indique e ganhe", "concorra",
        "sorteio", "cupom", "cashback de até", "código de verificação",
        "codigo de verificacao", "token"
    };

    /** Indicadores de renda (entrada). */
    private static final String[] INCOME_KEYWORDS = {
        "você recebeu", "voce recebeu", "pix recebido", "transferência recebida",
        "transferencia recebida", "recebimento", "depósito recebido", "deposito recebido",
        "estorno", "reembolso", "salário", "salario", "rendeu", "creditado",
        "entrou na sua conta", "dinheiro recebido"
    };

    /** Indicadores explícitos de despesa. */
    private static final String[] EXPENSE_KEYWORDS = {
        "compra aprovada", "compra no crédito", "compra no credito", "compra no débito",
        "compra no debito", "você pagou", "voce pagou", "pix enviado", "transferência enviada",
        "transferencia enviada", "pagamento realizado", "pagamento aprovado", "pagamento de boleto",
        "fatura paga", "débito automático", "debito automatico", "saque", "gasto",
        "cobrança", "cobranca", "compra em"
    };

    /** Tenta capturar o estabelecimento após "em ", "para " ou "de ". */
    private static final Pattern MERCHANT_PATTERN = Pattern.compile(
        "(?:\\bem\\s+|\\bpara\\s+|\\bde\\s+)([A-Za-zÀ-ÿ0-9*._\\- ]{2,45})"
    );

    private BankNotificationParser() {}

    /** Nome do banco conhecido para o pacote, ou null se não for um banco. */
    public static String getBankName(String packageName) {
        // Returns null both for a null package and for any package that is not in the table.
        if (packageName == null) return null;
        return BANK_PACKAGES.get(packageName);
    }

    /**
     * Analisa o título/corpo da notificação e devolve uma sugestão de transação
     * (renda ou despesa), ou null se não for identificada como cobrança/recebimento.
     */
    public static ParsedTransaction parse(String packageName, String title, String text) {
        String bankName = getBankName(packageName);
        if (bankName == null) return null;

        String cleanTitle = title == null ? "" : title.trim();
        String cleanText = text == null ? "" : text.trim();
        // Title and text are joined with one space and trimmed, so either part alone still gives
        // one string. When both are empty, the result is null.
        String full = (cleanTitle + " " + cleanText).trim();
        if (full.isEmpty()) return null;

        // Lowercasing with Locale.ROOT keeps keyword matching independent of the device language,
        // and accented letters lowercase normally, so the accented keywords still match.
        String lower = full.toLowerCase(Locale.ROOT);

        // Ignorar mensagens promocionais / códigos de verificação
        for (String bad : IGNORE_KEYWORDS) {
            // Keywords match as plain substrings anywhere in the joined text, so one ignore word
            // rejects the whole notification even if it also reports a payment.
            if (lower.contains(bad)) return null;
        }

        // Capturar o valor
        Matcher amountMatcher = CURRENCY_PATTERN.matcher(full);
        // Only the first amount is used. The pattern wants "R$" followed by either dot-grouped
        // digits like "1.234,56" or plain digits like "1234,56", always with a comma and exactly
        // two decimals. Text such as "R$ 10" with no cents does not match, and the notification is
        // dropped.
        if (!amountMatcher.find()) return null;
        String amountFormatted = amountMatcher.group(1);
        if (amountFormatted == null) return null;

        double amount;
        try {
            // Converts Brazilian notation to Java's: "1.234,56" loses its dots to become
            // "1234,56", then the comma becomes a point, giving "1234.56" and the value 1234.56.
            String normalized = amountFormatted.replace(".", "").replace(",", ".");
            amount = Double.parseDouble(normalized);
        } catch (NumberFormatException ex) {
            return null;
        }
        // An amount of "R$ 0,00" parses to zero and is not suggested.
        if (amount <= 0) return null;

        // Classificar tipo
        boolean isIncome = false;
        // Expense keywords are only tried when no income keyword matched, so text with both, such
        // as "estorno da compra aprovada", is classed as income.
        for (String k : INCOME_KEYWORDS) {
            if (lower.contains(k)) { isIncome = true; break; }
        }
        boolean isExpense = false;
        if (!isIncome) {
            for (String k : EXPENSE_KEYWORDS) {
                if (lower.contains(k)) { isExpense = true; break; }
            }
        }

        // Sem padrão claro de movimentação financeira → não sugerir
        if (!isIncome && !isExpense) return null;

        String type = isIncome ? "income" : "expense";
        // The trimmed title and text are passed separately rather than joined, so the merchant
        // search can prefer the body.
        String description = extractDescription(bankName, cleanTitle, cleanText, isIncome);

        return new ParsedTransaction(bankName, type, amount, amountFormatted, description);
    }

    /**
     * Tenta montar uma descrição curta a partir do estabelecimento citado
     * ("em ..."), ou usa o título/genérico como fallback amigável.
     */
    private static String extractDescription(String bankName, String title, String text,
                                             boolean isIncome) {
        // The title is searched only when the body is empty.
        String source = text.isEmpty() ? title : text;

        // Finds the first word "em", "para" or "de" followed by 2 to 45 letters, digits, spaces or
        // the characters * . _ -, and any other character ends the capture. For "Pix enviado para
        // Padaria Central." the capture is "Padaria Central.".
        Matcher merchant = MERCHANT_PATTERN.matcher(source);
        if (merchant.find()) {
            String raw = merchant.group(1);
            if (raw != null) {
                // Trailing punctuation and spaces are stripped, so "Padaria Central." becomes
                // "Padaria Central", returned with the bank name in parentheses. If fewer than two
                // characters remain, the title fallback is used.
                String cleaned = raw.replaceAll("[.,;:!?]+$", "").trim();
                if (cleaned.length() >= 2) {
                    return cleaned + " (" + bankName + ")";
                }
            }
        }

        // Titles of up to 48 characters become the label. Empty or longer titles fall through to
        // "Entrada" or "Gasto" plus the bank name.
        if (!title.isEmpty() && title.length() <= 48) {
            return title + " (" + bankName + ")";
        }
        return (isIncome ? "Entrada " : "Gasto ") + bankName;
    }
}
