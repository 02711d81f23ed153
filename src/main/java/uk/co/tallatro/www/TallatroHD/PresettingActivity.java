/*
 * Shows eight preset buttons and hands the pressed one back to the starting activity as the result
 * code, closing itself on each click. Set buttons 1 to 4 return codes 1 to 4, and move buttons 1
 * to 4 return codes 5 to 8; no Intent data goes with the code. The caller has to start it for a
 * result to receive the code, and a back press leaves RESULT_CANCELED.
 */
package uk.co.tallatro.www.TallatroHD;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class PresettingActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_presetting);
		// Must run after setContentView, since findViewById looks only in the inflated layout.
		initLayout();
	}

	private void initLayout() {
		Button btnSet1 = (Button) findViewById(R.id.btnSet1);
		btnSet1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is set before finish so it reaches the caller; each set button
				// returns its own number.
				PresettingActivity.this.setResult(1);
				PresettingActivity.this.finish();
			}

		});
		Button btnSet2 = (Button) findViewById(R.id.btnSet2);
		btnSet2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PresettingActivity.this.setResult(2);
				PresettingActivity.this.finish();
			}

		});
		Button btnSet3 = (Button) findViewById(R.id.btnSet3);
		btnSet3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PresettingActivity.this.setResult(3);
				PresettingActivity.this.finish();
			}

		});
		Button btnSet4 = (Button) findViewById(R.id.btnSet4);
		btnSet4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PresettingActivity.this.setResult(4);
				PresettingActivity.this.finish();
			}

		});

		// --------------move preset area.
		Button btnMove1 = (Button) findViewById(R.id.btnMove1);
		// Move buttons return their number plus 4, so btnMove1 gives 5 and btnMove4 gives 8. All
		// eight codes stay apart from RESULT_CANCELED, which is 0, and RESULT_OK, which is -1.
		btnMove1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PresettingActivity.this.setResult(5);
				PresettingActivity.this.finish();
			}

		});
		Button btnMove2 = (Button) findViewById(R.id.btnMove2);
		btnMove2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PresettingActivity.this.setResult(6);
				PresettingActivity.this.finish();
			}

		});
		Button btnMove3 = (Button) findViewById(R.id.btnMove3);
		btnMove3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PresettingActivity.this.setResult(7);
				PresettingActivity.this.finish();
			}

		});
		Button btnMove4 = (Button) findViewById(R.id.btnMove4);
		btnMove4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PresettingActivity.this.setResult(8);
				PresettingActivity.this.finish();
			}

		});
	}
}
