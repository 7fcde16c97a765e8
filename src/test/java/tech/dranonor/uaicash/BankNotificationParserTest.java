/*
 * Runs the static rules of BankNotificationParser with a known bank package and checks the result
 * of each rule. The rules covered are bank lookup, which of income, expense or the ignore list
 * wins, amount reading and the fallback order for the description. Each case passes a title and a
 * text, then compares fields of the returned ParsedTransaction, or expects null where no
 * suggestion should come out.
 */
package tech.dranonor.uaicash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import tech.dranonor.uaicash.BankNotificationParser.ParsedTransaction;

/** J2: as regras de leitura do texto de um banco. */
public class BankNotificationParserTest {

    /**
     * getBankName maps this package to "Nubank", so every parse here is for a listed bank.
     */
    private static final String NUBANK = "com.nu.production";

    @Test
    public void bankIsFoundByExactPackageOnly() {
        assertEquals("Nubank", BankNotificationParser.getBankName(NUBANK));
        // A shorter prefix and a longer extension of the package both give null, so the lookup is
        // by exact match only.
        assertNull(BankNotificationParser.getBankName("com.nu"));
        assertNull(BankNotificationParser.getBankName("com.nu.production.beta"));
        assertNull(BankNotificationParser.parse("com.example.loja", "Compra aprovada", "R$ 10,00"));
    }

    @Test
    public void incomeWinsOverExpenseAndIgnoreListWinsOverBoth() {
        // The title has both a refund word and a purchase word; the result is income.
        ParsedTransaction both = BankNotificationParser.parse(NUBANK,
            "Estorno de compra aprovada", "R$ 10,00 devolvidos");
        assertEquals("income", both.type);
        assertEquals("expense", BankNotificationParser.parse(NUBANK,
            "Compra aprovada", "R$ 10,00").type);
        // Adding the word for coupon turns the same refund into null.
        assertNull(BankNotificationParser.parse(NUBANK,
            "Estorno de compra aprovada", "R$ 10,00 e um cupom para você"));
        assertNull(BankNotificationParser.parse(NUBANK, "Seu extrato", "Saldo R$ 10,00"));
    }

    @Test
    public void firstRealAmountIsReadAndZeroOrMissingGivesNothing() {
        // Only the first R$ amount is read; "1.234,56" becomes 1234.56, while amountFormatted
        // keeps the text as written.
        ParsedTransaction parsed = BankNotificationParser.parse(NUBANK,
            "Compra aprovada", "R$ 1.234,56 (parcela de R$ 9,99)");
        assertEquals(1234.56, parsed.amount, 0.0001);
        assertEquals("1.234,56", parsed.amountFormatted);
        // A number without the R$ prefix is not taken as an amount, so parse gives null.
        assertNull(BankNotificationParser.parse(NUBANK, "Compra aprovada", "Valor 12,34"));
        assertNull(BankNotificationParser.parse(NUBANK, "Compra aprovada", "R$ 0,00"));
    }

    @Test
    public void descriptionFallsBackFromMerchantToTitleToGeneric() {
        // The merchant after "em", up to the period, is followed by the bank name in parentheses.
        assertEquals("Padaria Sol (Nubank)", BankNotificationParser.parse(NUBANK,
            "Compra aprovada", "Compra de R$ 12,34 em Padaria Sol.").description);
        assertEquals("Pix recebido (Nubank)", BankNotificationParser.parse(NUBANK,
            "Pix recebido", "R$ 50,00 na sua conta").description);
        // With an empty title and no merchant, the generic label depends on the type: "Saque"
        // gives Gasto and "Estorno" gives Entrada.
        assertEquals("Gasto Nubank", BankNotificationParser.parse(NUBANK,
            "", "Saque R$ 5,00").description);
        assertEquals("Entrada Nubank", BankNotificationParser.parse(NUBANK,
            "", "Estorno R$ 5,00").description);
    }
}
