/*
 * Builds the screen in code: a vertical LinearLayout holding a button, a text field and a list of
 * three fixed strings, each with an id from android.R.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

/** The example host's screen: a button, a text field and a list, which campaigns can target. */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button buy = new Button(this);
        // Fixed platform ids give each view a stable identity that does not depend on generated
        // app resources.
        buy.setId(android.R.id.button1);
        buy.setText("Buy");
        EditText name = new EditText(this);
        name.setId(android.R.id.edit);
        name.setHint("Your name");
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        // simple_list_item_1 renders each string as a single text row.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{"Apples", "Pears", "Plums"}));
        root.addView(buy);
        root.addView(name);
        root.addView(list);
        setContentView(root);
    }
}
