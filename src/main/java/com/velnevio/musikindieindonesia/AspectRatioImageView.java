package com.velnevio.musikindieindonesia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Implementasi ImageView yang menghormati rasio aspek gambar yang ditampilkan, dengan opsi membatasi ukuran
 * ImageView ke sebagian dari dimensi sebuah view induk.
 * 
 * <br>Bit pertama dari atribut mode mempertahankan lebar (tinggi dihitung dari rasio aspek gambar), bit kedua
 * mempertahankan tinggi (lebar dihitung dari rasio aspek gambar). Jika keduanya aktif, gambar diskalakan agar
 * muat di dalam ruang yang tersedia.
 * 
 * <br>Id view referensi dan nilai-nilai rasio memungkinkan pembatasan diterapkan pada elemen sewenang-wenang dalam
 * hierarki layout. Itu tidak terbatas pada induk terdekat elemen ini.
 */
public class AspectRatioImageView extends ImageView
{

    //====================================================================    
    //==                    Members of AspectRatioImageView             ==
    //==                    ===============================             ==
    //====================================================================    
    
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;
    
    //====================================================================    
    //==                    Constructor(s) of 'AspectRatioImageView'    ==
    //==                    ========================================    ==
    //====================================================================    

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        // Delegates with defStyle 0, so only the layout attributes and the theme supply values.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {

        super(context, attrs, defStyle);

        // Attribute indices follow R.styleable.AspectRatioImageView: 0 mode bits,
        // 1 height ratio, 2 reference id, 3 width ratio.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        
        // Mode 3 sets both flags; mode 0 sets neither, and onMeasure then falls back to plain
        // ImageView measuring.
        fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x1) == 0x1);
        fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x2) == 0x2);
        // -1 means no reference view, and the ancestor search is skipped.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1); 
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        
        // The TypedArray must be recycled after its values are read; every field is final, so
        // nothing reads it later.
        a.recycle();
        
    }

    //========================================================    
    //==                       onMeasure ()                ==
    //========================================================    

    /**
     * Methode ini overrides versi standar dari <code>android.widget.ImageView</code>. Disini, 
     * berhati-hati diperlukan karena view induk harus dianalisa untuk 
     * memperoleh dimensi yang membatasi.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec); 
        int width = MeasureSpec.getSize(widthMeasureSpec);  
        int height = MeasureSpec.getSize(heightMeasureSpec);  

        // Padding is left out of the image area here and added back to the final size.
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // With an UNSPECIFIED spec the size can be 0, so the image may scale to 0 and the view
        // ends up only as large as its padding.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        
        // Try to limit the maximum size of the imageview to relative
        // dimensions of another parent View.  If we can get the View
        // and if we can get its LayoutParams, then we can limit the image view
        // to the specified scale factor of that View's LayoutParams.

        double limit = 0.0d;
        
        // Ratios of exactly 1 skip the search, because the reference view would then impose no
        // tighter limit than the spec usually does.
        if (referenceViewId != -1  &&  (widthRatio != 1 || heightRatio != 1))
        {
            
            ViewParent parent = getParent();  
            View ancestor = null;
            
            // Walks up the ancestors and stops at the first one whose id matches, or at the view
            // root, whose parent is not a View.
            while ((ancestor = parent instanceof View ? (View)parent : null) != null)
            {
            
                if (ancestor.getId() == referenceViewId)
                {
                
                    ViewGroup.LayoutParams params = ancestor.getLayoutParams();
                    
                    if (params != null)
                    {
                        
                        // Only positive LayoutParams sizes are fixed pixel values; MATCH_PARENT
                        // and WRAP_CONTENT are negative, so the last measured size is used
                        // instead. That can still be 0 on a first pass.
                        double referenceSize =  params.width > 0 ?  params.width  :  ancestor.getMeasuredWidth(); 
                        // Example: reference width 1000, widthRatio 0.5, hPadding 20 gives a limit
                        // of 480.
                        limit = referenceSize * widthRatio - hPadding;
                        
                        // The limit only ever narrows maxWidth. A non-positive result, such as one
                        // from an unmeasured reference, is ignored.
                        if(limit > 0  &&  maxWidth > limit)
                        {
                            maxWidth = limit;
                        }
                    
                        referenceSize =  params.height > 0 ?  params.height  :  ancestor.getMeasuredHeight(); 
                        limit = referenceSize * heightRatio - vPadding;
                        
                        if(limit > 0  &&  maxHeight > limit)
                        {
                            maxHeight = limit;
                        }

                    }

                    // Stops at the first match even when it has no LayoutParams.
                    break;
                }
                          
                parent = ancestor.getParent();

            }

        }

        /*
        * We should try to resize our drawable based on the
        * maxWidth/maxHeight from where we seek the reference View
        */

        Drawable lDrawable = this.getDrawable();

        if(lDrawable != null)
        {

            // Drawables without an intrinsic size report -1, so each branch checks for positive
            // values before dividing.
            final double dWidth = lDrawable.getIntrinsicWidth();
            final double dHeight = lDrawable.getIntrinsicHeight();
            double dScale = 1.0d;

            if(fitWidth && fitHeight)
            {

                if(dWidth > 0  &&  dHeight > 0)
                {
                    
                    double scale1 = Math.abs(maxWidth / dWidth);
                    double scale2 = Math.abs(maxHeight / dHeight);
                    // The smaller scale fits both axes. Example: max 300x400 with a 100x200
                    // drawable gives scales 3 and 2, so dScale is 2 and the image is 200x400 plus
                    // padding.
                    dScale = Math.min(scale1, scale2);

                    // Adding .5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    width = (int)(dWidth * dScale + .5) + hPadding;
                    height =  (int)(dHeight * dScale + .5) + vPadding;

                    super.onMeasure (MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
                                     MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

                } else
                {
                    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
                }
                    
            } else if(fitWidth)
                {
                
                if(dWidth > 0)
                {
                    // The incoming width spec stays; only the height is forced. Example: maxWidth
                    // 300 with a 100x50 drawable gives a height of 150 plus vPadding.
                    height = (int)(.5 + maxWidth * dHeight / dWidth) + vPadding; 
                    
                    super.onMeasure (widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                                     
                } else 
                {
                    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
                }
        
            } else if(fitHeight)
            {
            
                if(dHeight > 0)
                {
                    // Mirror of the fitWidth case: the height spec is kept and the width is
                    // derived from it.
                    width = (int)(.5 + maxHeight * dWidth / dHeight) + hPadding;
    
                    super.onMeasure (MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
                                     heightMeasureSpec);
                }else 
                {
                    super.onMeasure (widthMeasureSpec, heightMeasureSpec);
                }                    
                
            } else 
            {
                
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            
            }

        } else 
        {
            
            super.onMeasure (widthMeasureSpec, heightMeasureSpec);
        
        }

    }

}
