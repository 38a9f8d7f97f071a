/*
 * Reusable two-button alert dialog that reports the pressed button to its host Activity. onAttach
 * casts the Activity to the listener interface, one of the initialise overloads fills the text
 * fields before showing, and onCreateDialog builds the AlertDialog from them. Each button passes
 * the fragment and its whois tag to the listener, then records the choice, which getResult reads
 * back.
 */
package mcpe.bestoff.clownkiller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/** Настраиваемый диалог. Можно переиспользовать.
 * Для инициализации DialogWindowFragment df и его использовании реализуйте следующие шаги:
 * 1) наследуйте имплементацию интерфейса DialogWindowFragment.DialogWindowFragmentListener
 * 2) инициализируйте диалог методами initialise(params) для выбранного вами имплементации
 * 3) для отображения созданного диалога используйте:
 *    getFragmentManager().beginTransaction().addToBackStack(null).commit();
 *    DialogWindowFragment.show(getFragmentManager(), "Tag string");
 * 4) результат нажатия на клавиатуру диалог получите, вызвав переопределеные методы
 *    интерфейса DialogWindowFragment.DialogWindowFragmentListener
 * */
public class DialogWindowFragment extends DialogFragment {
    private String title;
    private String message;
    /**
     * Returned with every click so one listener can tell several dialogs apart; the two-argument
     * initialise sets it to "undefined".
     */
    private String whois;
    private boolean result;
    void DialogWindowFragment(){result=false;}
    /**
     * Button label resources; only the five-argument initialise replaces these ok/cancel defaults.
     */
    private int idOk=R.string.ok,idCancel=R.string.cancel;

    /**
     * Assigned in onAttach from the host Activity.
     */
    DialogWindowFragmentListener mListener;
    public interface DialogWindowFragmentListener {
        public void onDialogPositiveClick(DialogFragment dlg,String whois);
        public void onDialogNegativeClick(DialogFragment dlg,String whois);
    }

    /**
     * Must run before the dialog is created, because onCreateDialog reads these fields.
     */
    public void initialise(String message, String title) {
        this.whois="undefined";
        this.title=title;
        this.message=message;
    }

    public void initialise(String message, String title, String whois) {
        this.whois=whois;
        this.title=title;
        this.message=message;
    }

    public void initialise(String message, String title, String whois, int idOk, int idCancel) {
        this.whois=whois;
        this.title=title;
        this.message=message;
        this.idOk=idOk;
        this.idCancel=idCancel;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fields are read once here, so changing them after the dialog is created does not alter
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setMessage(message)
                .setTitle(title)
                .setIcon(R.drawable.ic_star_black_24dp)

                .setPositiveButton(idOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The listener runs before result is updated, so getResult called inside
                        // this callback still returns the previous value.
                        mListener.onDialogPositiveClick(DialogWindowFragment.this,whois);
                        setResult(true);
                    }
                });

        builder.setNegativeButton(idCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Same order as the positive button: notify first, then store false.
                        mListener.onDialogNegativeClick(DialogWindowFragment.this,whois);
                        setResult(false);
                    }
                });

        return builder.create();
    }
    public void setResult(boolean result){
        this.result=result;
    }
    /**
     * Stays false until a button is pressed, because a boolean field starts false.
     */
    public boolean getResult(){
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast enforces the contract: a host without the interface fails here when
            // attached, with a message naming it, not later on a click.
            mListener = (DialogWindowFragmentListener) activity;
        } catch (ClassCastException e) {
            // Activity не имплементирует интерфейс, выбрасываем исключение
            throw new ClassCastException(activity.toString()
                    + " must implement DialogWindowFragmentListener");
        }
    }
}
