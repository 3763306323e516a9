/*
 * Traces a closed twelve-corner plus shape inside the box given to updatePath by cutting a block
 * off each corner of the box.
 */
package com.torvirex.Camly.ui.edit.view.design.mask;

import android.graphics.Path;

public class MaskDrawable5 extends MaskDrawable {

	@Override
	protected void updatePath(int x1, int y1, int x2, int y2, Path path) {
		int w = x2 - x1;
		int h = y2 - y1;

		int centerX = w / 2;
		int centerY = h / 2;

		// These are integer thirds. A 300 by 200 box gives corner blocks 100 by 66, which leaves a
		// center bar 100 wide.
		int wParam = w / 3;
		int hParam = h / 3;


		path.moveTo(x1, (y1 + hParam));
		path.lineTo(x1 + wParam, (y1 + hParam));
		path.lineTo(x1 + wParam, y1);
		path.lineTo(x2 - wParam, y1);
		path.lineTo(x2 - wParam, y1 + hParam);
		path.lineTo(x2, y1 + hParam);
		path.lineTo(x2, y2 - hParam);
		path.lineTo(x2 - wParam, y2 - hParam);
		path.lineTo(x2 - wParam, y2);
		path.lineTo(x1 + wParam, y2);
		path.lineTo(x1 + wParam, y2 - hParam);
		path.lineTo(x1, y2 - hParam);
		path.lineTo(x1, y1 + hParam);

	}

}
