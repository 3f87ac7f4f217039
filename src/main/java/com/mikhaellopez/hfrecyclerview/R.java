package com.mikhaellopez.hfrecyclerview;

public final class R
{

	public static final class attr
	{

		public static final int layoutManager = 0x7F01006E;

		public static final int reverseLayout = 0x7F010070;

		public static final int spanCount = 0x7F01006F;

		public static final int stackFromEnd = 0x7F010071;
	}

	public static final class dimen
	{

		public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7F0A008B;
	}

	public static final class id
	{

		public static final int item_touch_helper_previous_elevation = 0x7F0F0006;
	}

	public static final class styleable
	{

		public static final int RecyclerView[] = new int[] { 0x10100c4, 0x7F01006E, 0x7F01006F, 0x7F010070, 0x7F010071 };

		public static final int RecyclerView_android_orientation = 0;

		public static final int RecyclerView_layoutManager = 1;

		public static final int RecyclerView_reverseLayout = 3;

		public static final int RecyclerView_spanCount = 2;

		public static final int RecyclerView_stackFromEnd = 4;
	}
}
