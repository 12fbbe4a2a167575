package com.service.common.security;
import android.os.Bundle; import androidx.loader.app.LoaderManager;
public class SecureActivity extends androidx.appcompat.app.AppCompatActivity {
  public void initLoader(int id, Bundle args, LoaderManager.LoaderCallbacks cb){ // SKELETON
     }
  public void restartLoader(int id, Bundle args, LoaderManager.LoaderCallbacks cb){ // SKELETON
     }
  public void destroyLoader(int id){ // SKELETON
     }
}
