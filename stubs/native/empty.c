/* Stands in for the native libraries that are only loaded here (wmtnet, ffmpeg, wmtutil, wmtmedia, turbojpeg, MediaToolJNI, cloudstoragejni, vpaimedia): an empty library. */
