package br.eltaza;

/** StoreZipStreamer.Mapper: ZIP entry path → local relative path. */
public final class ZipPathMapper implements StoreZipStreamer.Mapper {
    @Override
    public String localRel(String zipPath) {
        // All mapping rules live in AssetUpdater.mobileLocalRel; this only adapts it to Mapper.
        return AssetUpdater.mobileLocalRel(zipPath);
    }
}
