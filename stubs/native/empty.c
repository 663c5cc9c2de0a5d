/* Stands in for the native libraries that are only loaded here (wmtnet, ffmpeg, wmtutil, wmtmedia, turbojpeg, MediaToolJNI, vpaimedia): an empty library. */
