// Stand-in for the share SDK's theme (not the real SDK): the system share chooser has one look.
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme { CLASSIC }
