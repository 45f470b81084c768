/*
 * Shows a provider's profile: name, services, city, postal code, web, experience, phone, logo and
 * background images, social links and ratings. The data comes either as a Usuario stored under
 * "user" in the arguments or as an id under "id_user". With only the id, executeCall fetches the
 * profile over REST and builds the Usuario from the JSON. Both paths end in getValoracion, which
 * fetches the ratings and draws them, and llenarFicha, which fills the views. The host activity
 * must implement FragmentInteraction, which supplies the auth token and controls the loading
 * dialog. The asynchronous callbacks check isAdded() because they may return after the fragment is
 * detached.
 */
package com.galverio.tut.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galverio.tut.app.R;
import com.galverio.tut.app.classes.Usuario;
import com.galverio.tut.app.classes.Valoracion;
import com.galverio.tut.app.utils.listeners.FragmentInteraction;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class FichaProveedorFragment extends Fragment {

	private static final String TAG = FichaProveedorFragment.class.getName();
	/**
	 * Host activity, set in onAttach and cleared in onDetach.
	 */
	private FragmentInteraction listener;
	private TextView nombre;
	private TextView servicios;
	private TextView ciudad;
	private TextView codigoPostal;
	private TextView web;
	private TextView experiencia;
	private TextView telefono;
	private TextView redSocial;
	private LinearLayout valoracion;
	private Usuario proveedor;
	/**
	 * Arguments captured in onAttach and read in onCreateView.
	 */
	private Bundle bundle;
	private String idProveedor;
	private FrameLayout contentImg;
	private ImageView logo, fondo;
	private ProgressBar pbFondo, pbLogo;

	/**
	 * Prefixes checked by checkHttp.
	 */
	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			bundle = getArguments();
			// Rethrown with a message naming the host when the activity does not implement
			// FragmentInteraction.
			listener = (FragmentInteraction) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentInteraction");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both keys are optional. When "user" is present, "id_user" has no effect, because
		// onViewCreated fetches the profile only when proveedor is null.
		if(bundle != null && !bundle.isEmpty()){
			if(bundle.containsKey("user")){
				proveedor = (Usuario)bundle.getSerializable("user");
			}
			if(bundle.containsKey("id_user")){
				idProveedor = bundle.getString("id_user");
			}
		}
		return inflater.inflate(R.layout.fragment_ficha_proveedor, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Every view is looked up before either load path below, since both write into them.
		nombre = (TextView) view.findViewById(R.id.ficha_proveedor_nombre);
		servicios = (TextView) view.findViewById(R.id.ficha_proveedor_servicios);
		ciudad = (TextView) view.findViewById(R.id.ficha_proveedor_ciudad);
		codigoPostal = (TextView) view.findViewById(R.id.ficha_proveedor_codigo_postal);
		web = (TextView) view.findViewById(R.id.ficha_proveedor_web);
		experiencia = (TextView) view.findViewById(R.id.ficha_proveedor_experiencia);
		telefono = (TextView) view.findViewById(R.id.ficha_proveedor_telefono);
		valoracion = (LinearLayout) view.findViewById(R.id.content_valoracion);
		redSocial = (TextView) view.findViewById(R.id.txt_red_social);
		contentImg = (FrameLayout) view.findViewById(R.id.content_img_ficha);
		facebook = (ImageView) view.findViewById(R.id.ficha_proveedor_facebook);
		twitter = (ImageView) view.findViewById(R.id.ficha_proveedor_twitter);
		youtube = (ImageView) view.findViewById(R.id.ficha_proveedor_youtube);
		linkedin = (ImageView) view.findViewById(R.id.ficha_proveedor_linkedin);
		fondo = (ImageView) view.findViewById(R.id.img_foto_fondo);
		logo = (ImageView) view.findViewById(R.id.img_foto_logo);
		pbFondo = (ProgressBar) view.findViewById(R.id.pb_foto_fondo);
		pbLogo = (ProgressBar) view.findViewById(R.id.pb_foto_logo);

		// Without a passed Usuario, the whole profile and its ratings are fetched. With one, only
		// ratings are fetched, using the passed Usuario's id.
		if(proveedor == null) {
			executeCall();
		} else {
			getValoracion(proveedor.getId());
			llenarFicha();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private String checkHttp(String url){
		if(!(url.contains(HTTP) || url.contains(HTTPS))){
			url = HTTP + url;
		}
		return url;
	}
	
	/**
	 * Requires proveedor, its getDatos_realizador() and the views to be set. Each text getter used
	 * with matches("") must return non-null, and an empty value is shown as no_disponible.
	 */
	public void llenarFicha(){
		
		// matches("") is true only for the empty string, so whitespace-only text is shown as it
		// is.
		nombre.setText(proveedor.getDatos_realizador().getNombreComercial().matches("") ? getResources().getString(R.string.no_disponible) : proveedor.getDatos_realizador().getNombreComercial());
		servicios.setText(proveedor.getDatos_realizador().getTextProfesiones().matches("") ? getResources().getString(R.string.no_disponible) : proveedor.getDatos_realizador().getTextProfesiones());
		ciudad.setText(proveedor.getCiudadText().matches("") ? getResources().getString(R.string.no_disponible) : proveedor.getCiudadText());
		codigoPostal.setText(proveedor.getCodigoPostal().matches("") ? getResources().getString(R.string.no_disponible) : proveedor.getCodigoPostal());
		web.setText(proveedor.getDatos_realizador().getWeb().matches("") ? getResources().getString(R.string.no_disponible) : proveedor.getDatos_realizador().getWeb());
		experiencia.setText(proveedor.getDatos_realizador().getExperiencia().matches("") ? getResources().getString(R.string.no_disponible) : proveedor.getDatos_realizador().getExperiencia());
		telefono.setText(proveedor.getTelefono().matches("") ? getResources().getString(R.string.no_disponible) : proveedor.getTelefono());

		Log.d(TAG, "Logo: "+ proveedor.getDatos_realizador().getFotoLogo());
		Log.d(TAG, "Fondo: " + proveedor.getDatos_realizador().getFotoFondo());

		// Either image makes the shared container visible. An empty path hides that image's
		// progress bar instead of starting a load.
		if(!proveedor.getDatos_realizador().getFotoLogo().equals("")){
			contentImg.setVisibility(View.VISIBLE);
			loadImage(logo, proveedor.getDatos_realizador().getFotoLogo(), pbLogo);
		} else {
			pbLogo.setVisibility(View.GONE);
		}
		if(!proveedor.getDatos_realizador().getFotoFondo().equals("")){
			contentImg.setVisibility(View.VISIBLE);
			loadImage(fondo, proveedor.getDatos_realizador().getFotoFondo(), pbFondo);
		} else {
			pbFondo.setVisibility(View.GONE);
		}

		// Set when any of the four social links is shown; if none is, the label gets
		// no_disponible.
		boolean banderaRedSocial = false;
		if(proveedor.getDatos_realizador().getFacebookUrl() != null && !proveedor.getDatos_realizador().getFacebookUrl().matches("")){
			facebook.setVisibility(View.VISIBLE);
			banderaRedSocial = true;
			// The prefixed URL is written back into proveedor, which is where the click handler
			// reads it.
			proveedor.getDatos_realizador().setFacebookUrl(checkHttp(proveedor.getDatos_realizador().getFacebookUrl()));
			facebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The URL is read from proveedor at click time, not copied when the listener
					// is made.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(proveedor.getDatos_realizador().getFacebookUrl())));
				}
			});
		}
		if(proveedor.getDatos_realizador().getYoutubeUrl() != null && !proveedor.getDatos_realizador().getYoutubeUrl().matches("")){
			youtube.setVisibility(View.VISIBLE);
			banderaRedSocial = true;
			proveedor.getDatos_realizador().setYoutubeUrl(checkHttp(proveedor.getDatos_realizador().getYoutubeUrl()));
			youtube.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(proveedor.getDatos_realizador().getYoutubeUrl())));
				}
			});
		}
		if(proveedor.getDatos_realizador().getTwitterUrl() != null && !proveedor.getDatos_realizador().getTwitterUrl().matches("")){
			twitter.setVisibility(View.VISIBLE);
			banderaRedSocial = true;
			proveedor.getDatos_realizador().setTwitterUrl(checkHttp(proveedor.getDatos_realizador().getTwitterUrl()));
			twitter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(proveedor.getDatos_realizador().getTwitterUrl())));
				}
			});
		}
		if(proveedor.getDatos_realizador().getLinkedinUrl() != null && !proveedor.getDatos_realizador().getLinkedinUrl().matches("")){
			linkedin.setVisibility(View.VISIBLE);
			banderaRedSocial = true;
			proveedor.getDatos_realizador().setLinkedinUrl(checkHttp(proveedor.getDatos_realizador().getLinkedinUrl()));
			linkedin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(proveedor.getDatos_realizador().getLinkedinUrl())));
				}
			});
		}
		if(!banderaRedSocial){
			redSocial.setText(getResources().getString(R.string.no_disponible));
		}
	}
	
	private void executeCall(){
		// The loader opened here is closed in both callbacks: on success only while attached, and
		// on failure only while the listener is set.
		listener.onOpenDialogLoader();
		// A new RestAdapter and service proxy are built for each call, using the url_base string
		// resource as endpoint.
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getResources().getString(R.string.url_base)).build();
		Request request = restAdapter.create(Request.class);
		request.getFicha(listener.getTokenAuth(), idProveedor, new Callback<JsonElement>() {
			@Override
			public void success(JsonElement element, Response response) {
				if(isAdded()){
					// Closed first: leaving the screen below detaches this fragment and its listener.
					listener.onCloseDialogLoader();
					// An error value of 0 means the profile is in "result". Any other value shows
					// mensaje_sin_resultado and calls onRemoveFirstStack on the listener.
					if(element.getAsJsonObject().get("error").getAsInt() == 0){
						JsonObject ficha = element.getAsJsonObject().get("result").getAsJsonObject();
						// Fields that may be JSON null become empty strings, which llenarFicha
						// shows as no_disponible. id, ciudad, provincia and profesiones are read
						// directly, so they must be present and non-null strings.
						proveedor = new Usuario();
						proveedor.setId(ficha.get("id").getAsString());
						proveedor.getDatos_realizador().setNombreComercial(ficha.get("nombreComercial").isJsonNull() ? "" : ficha.get("nombreComercial").getAsString());
						proveedor.setTelefono(ficha.get("telefono").isJsonNull() ? "" : ficha.get("telefono").getAsString());
						proveedor.setCodigoPostal(ficha.get("codigoPostal").isJsonNull() ? "" : ficha.get("codigoPostal").getAsString());
						proveedor.setCiudadText(ficha.get("ciudad").getAsString());
						proveedor.setProvinciaText(ficha.get("provincia").getAsString());
						proveedor.getDatos_realizador().setTextProfesiones(ficha.get("profesiones").getAsString());
						proveedor.getDatos_realizador().setWeb(ficha.get("web").isJsonNull() ? "" : ficha.get("web").getAsString());
						proveedor.getDatos_realizador().setTwitterUrl(ficha.get("twitterUrl").isJsonNull() ? "" : ficha.get("twitterUrl").getAsString());
						proveedor.getDatos_realizador().setYoutubeUrl(ficha.get("youtubeUrl").isJsonNull() ? "" : ficha.get("youtubeUrl").getAsString());
						proveedor.getDatos_realizador().setFacebookUrl(ficha.get("facebookUrl").isJsonNull() ? "" : ficha.get("facebookUrl").getAsString());
						proveedor.getDatos_realizador().setLinkedinUrl(ficha.get("linkedinUrl").isJsonNull() ? "" : ficha.get("linkedinUrl").getAsString());
						proveedor.getDatos_realizador().setExperiencia(ficha.get("experiencia").isJsonNull() ? "" : ficha.get("experiencia").getAsString());
						proveedor.getDatos_realizador().setFotoFondo(ficha.get("fotoFondo").isJsonNull() ? "" : ficha.get("fotoFondo").getAsString());
						proveedor.getDatos_realizador().setFotoLogo(ficha.get("fotoLogo").isJsonNull() ? "" : ficha.get("fotoLogo").getAsString());
						// Ratings are requested with the id from the response, then the views are
						// filled; the ratings arrive later through their own callback.
						getValoracion(proveedor.getId());
						llenarFicha();
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.mensaje_sin_resultado), Toast.LENGTH_LONG).show();
						listener.onRemoveFirstStack();
					}
				}
			}
			
			@Override
			public void failure(RetrofitError error) {
				// listener is cleared in onDetach
				if(listener != null){
					listener.onCloseDialogLoader();
				}
				if(isAdded()){
					Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
					// Logs the request URL cut at the first '?', so the query string, which holds
					// the token, is left out.
					Log.d(TAG, error.getUrl().split("\\?")[0]);
				}
			}
		});
	}
	
	/**
	 * Fetches the ratings for the given provider id and appends one inflated row per rating to
	 * valoracion, after any rows it already holds. The layout is made visible only when
	 * num_results is non-zero.
	 */
	public void getValoracion(String id){
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getResources().getString(R.string.url_base)).build();
		Request request = restAdapter.create(Request.class);
		request.getValoracion(listener.getTokenAuth(), id, new Callback<JsonElement>() {
			@Override
			public void success(JsonElement element, Response response) {
				if(isAdded()){
					// A num_results of 0 shows sin_valoraciones and leaves the ratings layout as
					// it was; otherwise every entry of the "data" array is drawn.
					if(element.getAsJsonObject().get("num_results").getAsInt() != 0){
						valoracion.setVisibility(View.VISIBLE);
						JsonArray valoraciones = element.getAsJsonObject().get("data").getAsJsonArray();
						ArrayList<Valoracion> valoracionArrayList = new ArrayList<>();
						for(int i = 0; i < valoraciones.size(); i++){
							JsonObject valoracionObject = valoraciones.get(i).getAsJsonObject();
							// puntuacion is kept as a string and parsed below; a null titulo
							// becomes empty text.
							Valoracion valoracionTmp = new Valoracion(valoracionObject.get("puntuacion").getAsString(), (valoracionObject.get("titulo").isJsonNull() ? "" : valoracionObject.get("titulo").getAsString()));
							valoracionArrayList.add(valoracionTmp);
							View view = getActivity().getLayoutInflater().inflate(R.layout.view_valoracion_proveedor, null);
							TextView texto = (TextView) view.findViewById(R.id.txt_valoracion);
							texto.setText(valoracionTmp.getTitulo());
							LinearLayout contentEstrella = (LinearLayout) view.findViewById(R.id.content_estrella_valoracion);
							// Draws one star per point. For example, a puntuacion of "3" adds
							// three 20x20 pixel stars, and a value that is not an integer throws
							// NumberFormatException.
							for(int j = 0; j < Integer.parseInt(valoracionTmp.getPuntuacion()); j++){
								ImageView star = new ImageView(getActivity());
								star.setBackgroundResource(R.drawable.ic_star);
								star.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
								contentEstrella.addView(star);
							}
							valoracion.addView(view);
						}
					} else {
						Toast.makeText(getActivity(), getResources().getString(R.string.sin_valoraciones), Toast.LENGTH_LONG).show();
					}
				}
			}
			
			@Override
			public void failure(RetrofitError retrofitError) {
				if(isAdded()){
					Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
					Log.d(TAG, retrofitError.getUrl().split("\\?")[0]);
				}
			}
		});
	}
	private ImageView facebook;
	private ImageView youtube;
	private ImageView twitter;

	private ImageView linkedin;

	/**
	 * Loads path into imageView with Universal Image Loader, caching in memory and on disk and
	 * applying EXIF orientation. While loading, the image is hidden and the progress bar shown. On
	 * completion the image fades in and the bar hides; on failure both are hidden.
	 */
	private void loadImage(final ImageView imageView, String path, final ProgressBar progressBar){
		ImageLoader mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

		DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).build();

		mImageLoader.displayImage(path, imageView, mImageOptions, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				super.onLoadingStarted(imageUri, view);
				imageView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// The load can finish after the fragment is detached, when getActivity() is needed
				// for the animation but the fragment is no longer added.
				if (!isAdded()) return;
				Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
				imageView.setAnimation(fadeInAnimation);
				fadeInAnimation.start();
				imageView.setImageBitmap(loadedImage);
				imageView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				imageView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Retrofit service. Each method runs asynchronously and passes the raw JSON to its Callback,
	 * which Retrofit runs on the main thread, so the callbacks can touch views.
	 */
	interface Request{
		@GET("/usuarios/get-ficha-web")
		void getFicha(@Query("token") String token, @Query("id") String idUser, Callback<JsonElement> callback);

		@GET("/valoraciones")
		void getValoracion(@Query("token") String token, @Query("pid") String id, Callback<JsonElement> callback);

		@GET("/http://graph.facebook.com/{user}")
		void getFacebookData(@Path("user") String user, Callback<JsonElement> callback);

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The callbacks check isAdded() or test listener for null before they use it after this
		// point.
		listener = null;
		bundle = null;
	}
}
