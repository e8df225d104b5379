/*
 * Supplies a three-page pager: a reason for no signature, the signature itself, then notes. Each
 * fragment is created once in the constructor and returned for the same position on every call,
 * and the page titles come from string resources in the same order.
 */
package com.telvatec.receive.main;

import android.content.Context;
import android.content.res.Resources;

import com.telvatec.sqbx.R;

class SignaturePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

  public static final int PAGE_COUNT = 3;
  private SignatureFragment signatureFragment;
  private NoSignReasonFragment noSignatureFragment;
  private NoteFragment notesFragment;
  /**
   * The context is used only to look up the page titles.
   */
  Context context;

  public SignaturePagerAdapter(android.support.v4.app.FragmentManager fm,Context ctx) {
    super(fm);
    this.context = ctx;
    signatureFragment = new SignatureFragment();
    noSignatureFragment = new NoSignReasonFragment();
    notesFragment = new NoteFragment();
  }

  // page count
  @Override
  public int getCount() {
    // Must match the cases handled in getItem() and getPageTitle().
    return PAGE_COUNT;
  }

  // fragment for a page
  @Override
  public android.support.v4.app.Fragment getItem(int arg0) {
    // A position outside 0 to 2 falls through to default and returns a null fragment.
    android.support.v4.app.Fragment fragment = null;
    switch (arg0) {
      case 0:
        fragment = noSignatureFragment;
        break;
      case 1:
        fragment = signatureFragment;
        break;
      case 2:
        fragment = notesFragment;
        break;

      default:
        break;
    }
    return fragment;
  }

  // title of a page
  @Override
  public CharSequence getPageTitle(int arg0) {
    Resources resources = context.getResources();
    // The -1 marks a position with no title, and for such a position getPageTitle returns null.
    int resourceId = -1;
    switch (arg0){
      case 0:
        resourceId = R.string.signature_title_no_sign;
        break;
      case 1:
        resourceId = R.string.signature_title_signature;
        break;
      case 2:
        resourceId = R.string.signature_title_notes;
        break;
    }
    return (resourceId > -1) ? resources.getString(resourceId) : null;
  }
}
