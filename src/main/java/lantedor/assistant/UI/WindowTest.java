/*
 * A test screen that sends commands typed by the user to a background engine and shows each reply
 * in an output box. The constructor wires the send and clear buttons. CreateEngine creates and
 * starts the engine that the send handler uses, so it must run before Send is pressed. Going back
 * closes the connection and returns to the connection window. Close stops the engine too.
 */
package lantedor.assistant.UI;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import lantedor.assistant.AssManager;
import lantedor.assistant.BL.TestThread;
import lantedor.assistant.Common.ExtraCommand;
import lantedor.assistant.Common.IStringResult;
import lantedor.assistant.R;

public class WindowTest extends ActiveWindow {

    public WindowTest(AssManager aManager, View rootView) {
        super(aManager, rootView);
        create();
    }

    public void SetLabel(String label){
        SetTextViewValue(R.id.text1, label);
    }

    private void create(){
        Button sendButton = (Button)rootView.findViewById(R.id.buttonSend);
        SetEditTextValue(R.id.editOut, "");

        // Each click reads the input box and echoes the command as a message. It then queues the
        // command on the engine with a callback, and the reply arrives later through Loaded.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                EditText editText = (EditText)rootView.findViewById(R.id.editText1);
                String command = editText.getText().toString();
                aManager.ShowMessage("SEND:" + command);
                engine.AddExtraCommand(new ExtraCommand(command, new IStringResult() {
                    @Override
                    public void Loaded(String result) {
                        // The reply is shown with its character count after it, so "OK" is shown
                        // as "OK     length:[2]".
                        SetEditTextValue(R.id.editOut, result + "     length:[" + result.length() + "]");
                    }

                    @Override
                    public void Warning(String message) {
                        aManager.ShowMessage("Warning" + message);
                    }
                }));
            }
        });

        Button clearButton = (Button)rootView.findViewById(R.id.button2);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                SetEditTextValue(R.id.editOut, "");
            }
        });
    }

    /**
     * The engine thread is bound to the named device, this manager and this window.
     */
    public void CreateEngine(String devName){
        engine = new TestThread(devName, aManager, this);
        engine.start();
    }

    @Override
    public void OnBackPressed(){
        // The connection is closed before the connection window opens again for the same
        // connection name.
        aManager.GetConnection().Close();
        aManager.OpenConnectionWindow(GetConnectionName());
    }

    @Override
    public void Close(){
        // Base cleanup runs first; the engine is stopped only if CreateEngine was ever called.
        super.Close();
        if (engine != null){
            engine.Close();
        }
    }
}
