package com.evletix.fwatch.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evletix.fwatch.rs.R;

import e.a.a.a.c_2;

/**
 * Full-screen image page for one URL passed as an argument; loadingBar shows during the download
 * and the image view is wired to c_2.
 */
public final class ImageFragment extends android.support.v4.app.l {
  
  /**
   * The URL goes into the arguments Bundle rather than a field, so it is still there when the
   * fragment is recreated; onCreate reads it back.
   */
  public static ImageFragment newInstance(String url) {
    ImageFragment fragment = new ImageFragment();
    
    Bundle args = new Bundle();
    args.putString("url", url);
    fragment.setArguments(args);
    
    return fragment;
  }
  
  private ImageView imageView;
    private c_2 attacher;
  private String url;
  private ProgressBar loadingBar;
  
  
  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    // Loading starts here, after onCreateView has set imageView, attacher and loadingBar, which
    // the callbacks below all use.
    com.d.a.b.d_2.a().a(url, new com.d.a.b.e.b_2(imageView), null, new com.d.a.b.f.d_2() {
      @Override
      public final void onLoadingStarted(String imageUri, View view) {
        loadingBar.setVisibility(View.VISIBLE);
      }
      

      @Override
      public final void onLoadingFailed(String imageUri, View view, com.d.a.b.a.b_2 failReason) {
        String message = null;
        int type = failReason.a;
        if (type == com.d.a.b.a.b_2.a_2.a) {
          message = "下载错误";
        } else if (type == com.d.a.b.a.b_2.a_2.b) {
          message = "图片无法显示";
        } else if (type == com.d.a.b.a.b_2.a_2.c) {
          message = "网络有问题，无法下载";
        } else if (type == com.d.a.b.a.b_2.a_2.d) {
          message = "图片太大无法显示";
        } else if (type == com.d.a.b.a.b_2.a_2.e) {
          message = "未知的错误";
        }
        
        // The callback can arrive after the fragment has left its activity; the toast is then
        // skipped but the loading bar is still hidden.
        if(getActivity() != null){
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
        loadingBar.setVisibility(View.GONE);
      }
      
      @Override
      public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        loadingBar.setVisibility(View.GONE);
        // c_2 is told only on success, after the bitmap is in the view; a failed load never
        // reaches it.
        attacher.e();
      }
    });
  }
  
  
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    
    url = getArguments() != null ? getArguments().getString("url") : null;
  }
  
  
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_image_pager, container, false);
    
    imageView = (ImageView) rootView.findViewById(R.id.iv_app_screen_shot);
    attacher = new c_2(imageView);
    
    // When the listener's a() fires, the hosting activity is closed.
    attacher.h = new c_2.d_2() {
                @Override
                public final void a() {
                    getActivity().finish();
                }
            };
    loadingBar = (ProgressBar) rootView.findViewById(R.id.image_loading);
    
    return rootView;
  }
    
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        imageView.destroyDrawingCache();
        attacher.a();
    }
    
    /**
     * The same teardown runs on pause and on view destruction, so a pause followed by destroy
     * calls attacher.a() twice.
     */
    @Override
    public final void onPause() {
        super.onPause();
        imageView.destroyDrawingCache();
        attacher.a();
    }

}
