/*
 * Drives the refuelling form from the menu against the test server and checks both the screen and
 * the records the server stores. Each test signs in, opens the form and fills it through spinner
 * picks, typed text and the date and time dialogs. It then clicks Save and runs the paused
 * background tasks and the main looper through idle. The helpers share the form field. The default
 * time zone is set to São Paulo before each test and restored after it.
 */
package com.rentetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The menu opens the refuelling form; register a refuelling; post raw SOAP XML
public class AbastecimentoTest extends AppTest {
    /**
     * The zone in effect before the test; it is put back afterwards so other test classes see the
     * machine's own zone.
     */
    private TimeZone machineZone;
    /**
     * Set by openForm or openFormFailing and read by every helper below.
     */
    private AbastecimentoActivity form;

    // The code turns dates into UTC assuming the phone is in São Paulo's zone, as its users' are
    @Before
    public void inSaoPaulo() {
        machineZone = TimeZone.getDefault();
        // São Paulo is three hours behind UTC, and the stored-time assertions depend on that
        // offset.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
    }

    @After
    public void backToTheMachinesZone() {
        TimeZone.setDefault(machineZone);
    }

    @Test
    public void aFilledFormIsStoredAndBackToTheMenu() {
        openForm();
        // Six entries, but index 0 is not a valid pick: saveChecksEachFieldInTurn shows Save
        // stopping at the vehicle check until another index is chosen.
        assertEquals(6, spinner(R.id.spnListVeiculos).getCount());
        assertEquals("FSP-2048", spinner(R.id.spnListVeiculos).getItemAtPosition(1));
        assertEquals("Comercial", spinner(R.id.spnCentroCusto).getItemAtPosition(4));
        assertEquals("Diesel S10", spinner(R.id.spnTipoComb).getItemAtPosition(3));
        assertEquals("Horímetro", spinner(R.id.spnTipoInsercao).getItemAtPosition(2));
        // The count is taken before saving, so afterwards the new record sits at this index.
        int stored = server.refuelings().size();

        fillForm();
        pick(R.id.spnTipoComb, 3);
        // The date dialog's month is zero-based, so month 2 shows as 3 in the day/month/year text.
        assertEquals("5/3/2024 09:07:00", text(R.id.txtDataHoraInicail));
        pick(R.id.spnCentroCusto, 2);
        type(R.id.txtNotaFiscal, "NF 7781");
        type(R.id.txtAbsObs, "Tanque cheio");
        save();

        assertEquals("Abastecimento gravado com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals(MenuActivity.class.getName(), started(form));
        assertEquals(stored + 1, server.refuelings().size());
        Map<String, String> r = server.refuelings().get(stored);
        // Vehicle spinner index 2 maps to vehicle id 502.
        assertEquals("502", r.get("id_veiculo"));
        // 09:07 São Paulo time plus three hours gives 12:07 UTC, so the form converts the picked
        // local time before sending it.
        assertEquals("2024-03-05T12:07:00Z", r.get("data_hora"));
        Instant cadastro = Instant.parse(r.get("data_hora_cadastro"));
        // The registration time is taken when the record is saved, so the test only checks that it
        // is within two minutes of now, either way.
        assertTrue(Duration.between(cadastro, Instant.now()).abs().getSeconds() < 120);
        assertEquals("3", r.get("id_combustivel"));
        assertEquals("12345", r.get("km_veiculo"));
        // Insertion type 1 is kilometres, so the hour meter goes as 0 while km carries 12345.
        assertEquals("0", r.get("horimetro_veiculo"));
        // The comma decimals typed into the form, 45,5 and 5,89, arrive with a dot.
        assertEquals("45.5", r.get("litros"));
        assertEquals("5.89", r.get("preco_litro"));
        assertEquals("Posto Central", r.get("local"));
        assertEquals("NF 7781", r.get("nota_fiscal"));
        // Cost-centre spinner index 2 maps to id 2.
        assertEquals("2", r.get("id_manutencao_centro_custos"));
        assertEquals("Tanque cheio", r.get("observacao"));
        assertEquals(USER, r.get("user"));
    }

    /**
     * Fills the form one field at a time and checks that Save stops at each check in this order,
     * moving on only once the field before it is valid.
     */
    @Test
    public void saveChecksEachFieldInTurn() {
        openForm();
        assertEquals("Selecione Veículo!", check());
        pick(R.id.spnListVeiculos, 1);
        assertEquals("Selecione Dia e Horário!", check());
        pickDate(2024, 2, 5, 9, 7);
        assertEquals("Selecione Tipo de Inserção!", check());
        pick(R.id.spnTipoInsercao, 2);
        // With type 2 the empty hour meter fails; switching to type 1 moves the requirement to km.
        assertEquals("Obrigatório Horímetro maior que 0!", check());
        pick(R.id.spnTipoInsercao, 1);
        assertEquals("Obrigatório Km Veículo maior que 0!", check());
        type(R.id.txtKmVeiculo, "12345");
        assertEquals("Quantidade de Litros obrigatório.", check());
        type(R.id.txtLitrosAbs, "45,5");
        assertEquals("Preço por Litros obrigatório.", check());
        type(R.id.txtPrecoLitro, "5,89");
        assertEquals("Selecione Tipo de Combustivel!", check());
        pick(R.id.spnTipoComb, 3);
        // Next year's date passes every earlier check but fails the not-after-today check, which
        // runs last.
        pickDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 10, 8, 0);
        assertEquals("Data deve ser menor ou igual a hoje!", check());
    }

    /**
     * Each block reopens the form with some loads refused, or as a group with no vehicles, and
     * checks where Save stops.
     */
    @Test
    public void listsThatFailedOrCameBackEmpty() {
        // Vehicle load refused: the vehicle check fails before anything else is filled.
        openFormFailing(USER, PASSWORD, true, false, false);
        assertEquals("Selecione Veículo!", check());

        // Fuel load refused: with every other field filled, Save stops at the fuel check.
        openFormFailing(USER, PASSWORD, false, false, true);
        fillForm();
        assertEquals("Selecione Tipo de Combustivel!", check());

        // the cost centre may be left out: the refuelling is stored without one
        openFormFailing(USER, PASSWORD, false, true, false);
        fillForm();
        pick(R.id.spnTipoComb, 3);
        int stored = server.refuelings().size();
        save();
        assertEquals("Abastecimento gravado com sucesso!", ShadowToast.getTextOfLatestToast());
        // A missing cost centre is sent as id 0.
        assertEquals("0", server.refuelings().get(stored).get("id_manutencao_centro_custos"));

        // a group with no vehicles
        openFormFailing("ana@frotanova.example", "frota2025", false, false, false);
        // Only the non-vehicle entry remains, so the vehicle check still fails.
        assertEquals(1, spinner(R.id.spnListVeiculos).getCount());
        assertEquals("Selecione Veículo!", check());
    }

    /**
     * The server refuses the save because the password differs: the form shows the failure toast,
     * nothing is stored and the form stays open.
     */
    @Test
    public void aRefusalSaysItWasNotStored() {
        openForm();
        fillForm();
        pick(R.id.spnTipoComb, 3);
        form.password = "trocada"; // the password changed while the form was open
        int stored = server.refuelings().size();
        save();

        assertEquals("Abastecimento não gravado! Tente novamente!", ShadowToast.getTextOfLatestToast());
        assertEquals(stored, server.refuelings().size());
        // No activity started means the form did not go back to the menu.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    /**
     * Calls the static SOAP post directly, with a hand-built SOAP 1.2 envelope and its SOAPAction,
     * without the form.
     */
    @Test
    public void doPostReturnsTheAnswersBody() throws Exception {
        int stored = server.refuelings().size();
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
                + "<GravaAbastecimento xmlns=\"http://tempuri.org/\"><userEmail>" + USER + "</userEmail>"
                + "<userPassword>" + PASSWORD + "</userPassword><id_veiculo>501</id_veiculo>"
                + "<observacao>Calibragem e revisão</observacao></GravaAbastecimento></soap12:Body></soap12:Envelope>";

        String answer = AbastecimentoActivity.doPost(LoginActivity.soapURL, xml, "http://tempuri.org/GravaAbastecimento");
        // The result equals the earlier record count plus one: with 4 stored before, it reads 5.
        // The whole answer is the failure message, so a mismatch shows the body.
        assertTrue(answer, answer.contains("<GravaAbastecimentoResult>" + (stored + 1) + "</GravaAbastecimentoResult>"));
        assertEquals("Calibragem e revisão", server.refuelings().get(stored).get("observacao"));
    }

    // Signs in and opens the form with the menu's refuelling button
    private void openForm() {
        MenuActivity menu = signIn();
        menu.findViewById(R.id.btnAbastecimento).performClick();
        // next asserts that the started activity is the form and builds it from that intent.
        form = next(menu, AbastecimentoActivity.class);
    }

    /**
     * Fills every required field except the fuel type, so callers either pick the fuel or test its
     * check.
     */
    private void fillForm() {
        pick(R.id.spnListVeiculos, 2);
        pickDate(2024, 2, 5, 9, 7);
        pick(R.id.spnTipoInsercao, 1);
        type(R.id.txtKmVeiculo, "12345");
        type(R.id.txtLitrosAbs, "45,5");
        type(R.id.txtPrecoLitro, "5,89");
        type(R.id.txtLocalAbs, "Posto Central");
    }

    // Signs in, opens the form from the menu and runs its loads with the server refusing those marked,
    // in the order they run: vehicles, cost centres, fuels
    private void openFormFailing(String user, String password, boolean vehicles, boolean costCentres, boolean fuels) {
        MenuActivity menu = signIn(user, password);
        menu.findViewById(R.id.btnAbastecimento).performClick();
        // The form is built directly rather than through next, because next runs idle, which would
        // run every load with the right password.
        form = Robolectric.buildActivity(AbastecimentoActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // runNext runs exactly one queued task, so each load reads the password set just before
        // it.
        for (boolean fails : new boolean[] {vehicles, costCentres, fuels}) {
            // The server refuses "trocada" as a password.
            form.password = fails ? "trocada" : password;
            background.runNext();
        }
        // The right password is restored for later saves; idle then delivers the loads' results to
        // the screen.
        form.password = password;
        idle();
    }

    // The date button, then OK on the date picker and on the time picker that follows it
    private void pickDate(int year, int month, int day, int hour, int minute) {
        // OK on the date dialog opens the time dialog, so idle must run between the two.
        form.findViewById(R.id.btnDataHora).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as in Calendar.
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void save() {
        form.findViewById(R.id.btnSalvar).performClick();
        idle();
    }

    // Clicks Save; returns the message of the check it stopped at
    private String check() {
        // Returns the latest alert, the one that Save's failed check has just shown.
        save();
        return dialogMessage();
    }

    private Spinner spinner(int id) {
        return form.findViewById(id);
    }

    private void pick(int id, int position) {
        // idle runs the selection listener posted to the main looper.
        spinner(id).setSelection(position);
        idle();
    }

    private void type(int id, String value) {
        ((TextView) form.findViewById(id)).setText(value);
    }

    /**
     * Reads the text as displayed, such as the chosen date and time.
     */
    private String text(int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }
}
