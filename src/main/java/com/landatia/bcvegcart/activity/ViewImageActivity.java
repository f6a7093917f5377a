/*
 * Shows one product image full size with its name and price, all read from the intent extras
 * "image", "name" and "price". The image view's transition name is set to the image URL, or to
 * "NotAvailable" when no URL is given, so a shared-element transition can match it.
 */
package com.landatia.bcvegcart.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.ViewCompat;

import com.landatia.bcvegcart.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ViewImageActivity extends AppCompatActivity {
    private ImageView imageView;
    private TextView nameText;
    private TextView priceText;
    private String imageUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        imageView= (ImageView) findViewById(R.id.imageView);
        nameText = (TextView) findViewById(R.id.iiname);
        priceText = (TextView) findViewById(R.id.iinameprice);

        imageUrl = getIntent().getExtras().getString("image");
        nameText.setText (getIntent().getExtras().getString("name"));
        priceText.setText (getIntent().getExtras().getString("price"));

        // A null or empty URL loads the placeholder drawable directly; placeholder and error
        // images are also the placeholder, so a failed download shows it as well.
        if (!TextUtils.isEmpty(imageUrl)) {
            ViewCompat.setTransitionName(imageView, imageUrl);
            RequestCreator creator = Picasso.with(this).load(imageUrl);
            creator.placeholder(R.drawable.placeholder);
            creator.error(R.drawable.placeholder);
            creator.into(imageView);
        } else {
            ViewCompat.setTransitionName(imageView, "NotAvailable");
            RequestCreator creator = Picasso.with(this).load(R.drawable.placeholder);
            creator.placeholder(R.drawable.placeholder);
            creator.error(R.drawable.placeholder);
            creator.into(imageView);
        }

    }
}
