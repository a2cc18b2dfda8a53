/*
 * Data source factory that wraps each upstream source it creates in an HlsPlaylistDataSource, so
 * every created source can patch HLS playlists.
 */
package player;

import androidx.media3.datasource.DataSource;

public final class HlsDataSourceFactory implements DataSource.Factory {

    public final DataSource.Factory upstreamFactory;

    public HlsDataSourceFactory(DataSource.Factory upstreamFactory) {
        this.upstreamFactory = upstreamFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new HlsPlaylistDataSource(upstreamFactory.createDataSource());
    }
}
