package com.service.common;
import androidx.drawerlayout.widget.DrawerLayout; import java.util.List;
public class NavigationDrawerFragment extends androidx.fragment.app.Fragment {
  public interface NavigationDrawerCallbacks { /* default void onDrawerItemSelected(schedule.ScheduleMode.ModeState i){} default boolean onDrawerItemLongClick(ModeState i){return false;} default void onDrawerOpened(){} default void onRefreshRequested(){} */ }
  public interface DrawerCallbacks { /* default void onDrawerItemSelected(SendOptionAdapter.SendOption i){} default boolean onDrawerItemLongClick(SendOption i){return false;} */ }
  public interface Callbacks { /* default void onNavigationItemSelected(SendOption i){} default boolean onNavigationItemLongClick(SendOption i){return false;} default void onGroupsChanged(){} default boolean onRefreshRequested(){return false;} */ }
  public interface OnDrawerSelectedListener {}
  public void setUp(int fragmentId, DrawerLayout drawer, List items){ // SKELETON
     }
  public void setUp(int fragmentId, DrawerLayout drawer, List items, long selectedId){ // SKELETON
     }
  public void syncState(){ // SKELETON
     }
  public boolean isDrawerOpen(){ // SKELETON
    return false; }
  public boolean closeDrawer(){ // SKELETON
    return false; }
  public DrawerLayout getDrawerLayout(){ // SKELETON
    return null; }
  public void setLocked(boolean locked){ // SKELETON
     }
  public void setClosedOnStart(boolean closed){ // SKELETON
     }
  public void refresh(){ // SKELETON
     }
  public void clearItems(){ // SKELETON
     }
  public List getItems(){ // SKELETON
    return null; }
  public <T> T getItem(int position){ // SKELETON
    return null; }
  public <T> T getItemById(long id){ // SKELETON
    return null; }
  public <T> T getSelectedItem(){ // SKELETON
    return null; }
  public <T> T getSectionOf(long id){ // SKELETON
    return null; }
  public <T> T findState(long id){ // SKELETON
    return null; }
  public long getSelectedId(){ // SKELETON
    return 0; }
  public int getSelectedPosition(){ // SKELETON
    return 0; }
  public int getCheckedPosition(){ // SKELETON
    return 0; }
  public long[] getCheckedIds(){ // SKELETON
    return null; }
  public boolean containsId(long id){ // SKELETON
    return false; }
  public int findPosition(long id){ // SKELETON
    return 0; }
  public int mapPosition(int p){ // SKELETON
    return 0; }
  public boolean selectItem(int position, boolean fire){ // SKELETON
    return false; }
  public boolean selectItem(long id, boolean fire){ // SKELETON
    return false; }
  public void selectPosition(int position, boolean fire){ // SKELETON
     }
  public void checkItemAtPosition(int position, boolean checked){ // SKELETON
     }
  public void checkItemById(long id, boolean checked){ // SKELETON
     }
  public void setItemChecked(long id, boolean checked){ // SKELETON
     }
  public void updateItem(long id, boolean checked){ // SKELETON
     }
  public void setItemVisible(long id, boolean visible){ // SKELETON
     }
  public void setPositionVisible(int position, boolean visible){ // SKELETON
     }
}
