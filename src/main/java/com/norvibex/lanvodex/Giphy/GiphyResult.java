package com.norvibex.lanvodex.Giphy;

import java.util.List;

/**
 * One page of a Giphy trending or search answer: its GIFs and where the page stands in the whole
 * result.
 */
public final class GiphyResult {
    private final List<GiphyData> data;
    private final GiphyPagination giphyPagination;

    GiphyResult(List<GiphyData> data, GiphyPagination giphyPagination) {
        this.data = data;
        this.giphyPagination = giphyPagination;
    }

    public List<GiphyData> getData() {
        return data;
    }

    public GiphyPagination getGiphyPagination() {
        return giphyPagination;
    }

    /**
     * offset is the position of the page's first GIF in the whole result, totalCount the size of
     * the whole result.
     */
    public static final class GiphyPagination {
        private final int offset;
        private final int totalCount;

        GiphyPagination(int offset, int totalCount) {
            this.offset = offset;
            this.totalCount = totalCount;
        }

        public int getOffset() {
            return offset;
        }

        public int getTotalCount() {
            return totalCount;
        }
    }
}
