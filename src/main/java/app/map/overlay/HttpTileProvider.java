/*
 * Supplies map tiles by fetching each one over HTTP from the URL that TileUrlFactory builds for
 * the tile's coordinates. getTile makes a blocking OkHttp call on the calling thread. The call
 * goes through one shared client with 15-second timeouts and retry on connection failure. The
 * bytes must decode as an image before they are wrapped in a 256x256 Tile.
 */
package app.map.overlay;

import android.graphics.BitmapFactory;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpTileProvider implements TileProvider {
    private final TileUrlFactory urlFactory;
    private final OkHttpClient client;

    public interface TileUrlFactory {
        URL buildUrl(int col, int row, int wmsLayerIndex);
    }

    public HttpTileProvider(TileUrlFactory factory) {
        this.urlFactory = factory;
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Decodes only the image header, so bytes that are not a readable image are rejected without
     * allocating a bitmap.
     */
    private boolean isValidImage(byte[] imageData)
    {
        if(imageData == null || imageData.length == 0)
        {
            return false;
        }

        // 이미지 디코딩 옵션 설정 (실제 Bitmap을 생성하지 않고 크기만 확인)
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // 이미지 데이터 디코딩
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

        // 유효한 크기가 있는지 확인
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * A null URL, a non-2xx status or a missing body give NO_TILE. Undecodable bytes and I/O
     * errors give null, which the Maps SDK treats as a tile to request again later. The
     * try-with-resources closes the response on every path.
     */
    @Override
    public Tile getTile(final int col, final int row, final int wmsLayerIndex) {
        String cur = String.format(Locale.US, "%d/%d/%d", wmsLayerIndex, col, row);
        final URL tileUrl = urlFactory.buildUrl(col, row, wmsLayerIndex);
        if (tileUrl == null) {
            return NO_TILE;
        }
        Request request = new Request.Builder().url(tileUrl).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return NO_TILE;
            }

            ResponseBody body = response.body();
            if(body == null)
            {
                return NO_TILE;
            }

            byte[] tileData = body.bytes();

            if(!isValidImage(tileData))
            {
                return null;
            }

            return new Tile(256, 256, tileData);

        } catch (IOException e) {
        }

        return null;
    }
}
