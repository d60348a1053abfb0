/*
 * Holds fixed int arrays and index constants grouped under Styleables, one array per widget name
 * such as CirclePercentView or PullToRefresh, where each Name_attr constant gives a position
 * inside the array called Name. The index constants are compile-time values, while the arrays are
 * filled when the class is first initialized, partly by field initializers and partly by the
 * static block. Each array's length equals its highest index plus one, and indexes follow the
 * alphabetical order of the attribute suffixes, so inserting an entry shifts every later index.
 */
package com.dorleno;

public final class ResourceIds
{
	/**
	 * Nested holder with no instance members, so callers read it only through its static fields.
	 */
	public static final class Styleables
	{
		/**
		 * Blank final arrays like this one get their single assignment in the static block below;
		 * the compiler rejects a second assignment.
		 */
		public static final int[] LockPatternView;
		public static final int LockPatternView_aspect = 0;
		public static final int[] Themes;
		public static final int Themes_numberProgressBarStyle = 0;
		public static final int[] MarkView;
		public static final int[] CirclePercentView;
		/**
		 * Values 0 to 11 address the twelve-entry CirclePercentView array, so
		 * CirclePercentView[CirclePercentView_cpv_percent] picks its sixth element, 2130903046.
		 */
		public static final int CirclePercentView_cpv_brokenArc = 0;
		public static final int CirclePercentView_cpv_isdrawouter = 1;
		public static final int CirclePercentView_cpv_outerAngle = 2;
		public static final int CirclePercentView_cpv_outerRadius = 3;
		public static final int CirclePercentView_cpv_outerSpace = 4;
		public static final int CirclePercentView_cpv_percent = 5;
		public static final int CirclePercentView_cpv_radius = 6;
		public static final int CirclePercentView_cpv_ringColor = 7;
		public static final int CirclePercentView_cpv_startPoint = 8;
		public static final int CirclePercentView_cpv_strokeColor = 9;
		public static final int CirclePercentView_cpv_strokeColors = 10;
		public static final int CirclePercentView_cpv_strokeWidth = 11;
		/**
		 * FloatLabeledEditText indexes 0 to 6 match its seven-entry array, with fletPadding placed
		 * alphabetically between fletBackground and the side paddings.
		 */
		public static final int[] FloatLabeledEditText;
		public static final int FloatLabeledEditText_fletBackground = 0;
		public static final int FloatLabeledEditText_fletPadding = 1;
		public static final int FloatLabeledEditText_fletPaddingBottom = 2;
		public static final int FloatLabeledEditText_fletPaddingLeft = 3;
		public static final int FloatLabeledEditText_fletPaddingRight = 4;
		public static final int FloatLabeledEditText_fletPaddingTop = 5;
		public static final int FloatLabeledEditText_fletTextAppearance = 6;
		/**
		 * These are declared apart from the MarkView array above but still address it: mv_max at 3
		 * selects 2130903063, the fourth of its eleven values.
		 */
		public static final int MarkView_mv_brokenArc = 0;
		public static final int MarkView_mv_isdrawtext = 1;
		public static final int MarkView_mv_mark = 2;
		public static final int MarkView_mv_max = 3;
		public static final int MarkView_mv_ringColor = 4;
		public static final int MarkView_mv_ringWidth = 5;
		public static final int MarkView_mv_startPoint = 6;
		public static final int MarkView_mv_strokeColors = 7;
		public static final int MarkView_mv_strokeWidth = 8;
		public static final int MarkView_mv_textColor = 9;
		public static final int MarkView_mv_textSize = 10;
		/**
		 * These index the NumberProgressBar array initialized inline further down;
		 * progress_text_size at 6 selects 2130903078.
		 */
		public static final int NumberProgressBar_progress_current = 0;
		public static final int NumberProgressBar_progress_max = 1;
		public static final int NumberProgressBar_progress_reached_bar_height = 2;
		public static final int NumberProgressBar_progress_reached_color = 3;
		public static final int NumberProgressBar_progress_text_color = 4;
		public static final int NumberProgressBar_progress_text_offset = 5;
		public static final int NumberProgressBar_progress_text_size = 6;
		public static final int NumberProgressBar_progress_text_visibility = 7;
		public static final int NumberProgressBar_progress_unreached_bar_height = 8;
		public static final int NumberProgressBar_progress_unreached_color = 9;
		/**
		 * PullToRefresh has nineteen entries, so ptrSubHeaderTextAppearance at 18 is the last
		 * valid index and selects 2130903100.
		 */
		public static final int PullToRefresh_ptrAdapterViewBackground = 0;
		public static final int PullToRefresh_ptrAnimationStyle = 1;
		public static final int PullToRefresh_ptrDrawable = 2;
		public static final int PullToRefresh_ptrDrawableBottom = 3;
		public static final int PullToRefresh_ptrDrawableEnd = 4;
		public static final int PullToRefresh_ptrDrawableStart = 5;
		public static final int PullToRefresh_ptrDrawableTop = 6;
		public static final int PullToRefresh_ptrHeaderBackground = 7;
		public static final int PullToRefresh_ptrHeaderSubTextColor = 8;
		public static final int PullToRefresh_ptrHeaderTextAppearance = 9;
		public static final int PullToRefresh_ptrHeaderTextColor = 10;
		public static final int PullToRefresh_ptrListViewExtrasEnabled = 11;
		public static final int PullToRefresh_ptrMode = 12;
		public static final int PullToRefresh_ptrOverScroll = 13;
		public static final int PullToRefresh_ptrRefreshableViewBackground = 14;
		public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 15;
		public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 16;
		public static final int PullToRefresh_ptrShowIndicator = 17;
		public static final int PullToRefresh_ptrSubHeaderTextAppearance = 18;
		/**
		 * Unlike the arrays above, these two use inline initializers, which run in textual order
		 * before the static block; brackets after the name still declare an int array.
		 */
		public static final int NumberProgressBar[] = { 2130903072, 2130903073, 2130903074, 2130903075, 2130903076, 2130903077, 2130903078, 2130903079, 2130903080, 2130903081 };
		public static final int PullToRefresh[] = { 2130903082, 2130903083, 2130903084, 2130903085, 2130903086, 2130903087, 2130903088, 2130903089, 2130903090, 2130903091, 2130903092, 2130903093, 2130903094, 2130903095, 2130903096, 2130903097, 2130903098, 2130903099, 2130903100 };

		/**
		 * Assigns each blank final array exactly once during class initialization; values in every
		 * array rise by one, so an element equals the first value plus its index.
		 */
		static 
		{
			LockPatternView = (new int[] {
				2130903040
			});
			Themes = (new int[] {
				2130903071
			});
			MarkView = (new int[] {
				2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 
				2130903070
			});
			CirclePercentView = (new int[] {
				2130903041, 2130903042, 2130903043, 2130903044, 2130903045, 2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 
				2130903051, 2130903052
			});
			FloatLabeledEditText = (new int[] {
				2130903053, 2130903054, 2130903055, 2130903056, 2130903057, 2130903058, 2130903059
			});
		}
	}

}
